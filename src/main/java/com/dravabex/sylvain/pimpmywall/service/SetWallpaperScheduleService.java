/*
 * Runs a job that applies the wallpaper described in its extras, unless that id is already the
 * last one set. Before loading, it records the wallpaper as pending in preferences, where
 * RecurrentCheckService can find it later. The attempt number travels in the extras. On a download
 * failure, this job ends and a new one with the next attempt number is scheduled a minute or two
 * later. Past MAX_SERVICE_RETRY it stops without loading.
 */
package com.dravabex.sylvain.pimpmywall.service;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.utils.Logger;

@Deprecated
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SetWallpaperScheduleService extends JobService {

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    public static final String EXTRA_SENDER = "EXTRA_SENDER";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_SENDER_ID = "EXTRA_SENDER_ID";
    public static final String EXTRA_CURRENT_RETRY = "EXTRA_CURRENT_RETRY";
    private static final String TAG = SetWallpaperScheduleService.class.getSimpleName();
    /**
     * Milliseconds; it is divided by 1000 below because trigger windows take seconds, which gives
     * 60 to 120 s.
     */
    private static final int ALERT_RETRY_DELAY = 60_000;
    /**
     * Attempts are numbered from 0, and a job carrying 16 stops, so at most 16 attempts load an
     * image.
     */
    private static final int MAX_SERVICE_RETRY = 15;

    private int serviceRetry = 0;
    /**
     * Kept so that initNextRetry can end this job and copy its extras into the next one.
     */
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        parameters = params;

        final Bundle bundle = params.getExtras();

        final String wallpaperId = bundle.getString(EXTRA_ID);
        final String imageUrl = bundle.getString(EXTRA_IMAGE_URL);
        final String senderName = bundle.getString(EXTRA_SENDER);
        final String message = bundle.getString(EXTRA_MESSAGE);
        final String senderId = bundle.getString(EXTRA_SENDER_ID);
        if (PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_SET_WALL_ID, "").equals(wallpaperId)) {
            // Don't change twice with same wallpaper
            jobFinished(params, false);
        } else {
            // The pending wallpaper is written before loading, so if this job never finishes it,
            // RecurrentCheckService can still apply it.
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_ID, wallpaperId);
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_URL, imageUrl);
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_ID, senderId);
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_NAME, senderName);
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_MESSAGE, message);

            serviceRetry = 0;
            if (bundle.containsKey(EXTRA_CURRENT_RETRY)) {
                serviceRetry = bundle.getInt(EXTRA_CURRENT_RETRY);

                // The pending preferences stay in place, so the periodic check can still apply the
                // wallpaper after the retries have run out.
                if (serviceRetry > MAX_SERVICE_RETRY) {
                    stopSelf();
                    return false;
                }
            }
            // Writes the next attempt number into this job's extras bundle, which initNextRetry
            // schedules again.
            bundle.putInt(EXTRA_CURRENT_RETRY, serviceRetry + 1);

            Logger.i(TAG, "onStartCommand : [serviceRetry = " + serviceRetry + "], [wallpaperId = " + wallpaperId + "], [imageUrl = "
                    + imageUrl + "], [senderName = " + senderName + "]", this);

            SetWallpaperHelper.Listener listener = new SetWallpaperHelper.Listener() {
                @Override
                public void onSuccess() {
                    resetLastWallPrefs(wallpaperId);
                    jobFinished(params, false);
                }

                @Override
                public void onFailedToSetWallpaper() {
                    // Setting failures are not retried by this service.
                    jobFinished(params, false);
                }

                @Override
                public void onFailedToDownload() {
                    initNextRetry();
                }
            };
            SetWallpaperHelper setWallpaperHelper = new SetWallpaperHelper(this);
            setWallpaperHelper.loadAndSetWallpaper(listener, wallpaperId, imageUrl, senderName, message, senderId);
        }

        // True in both branches; in the skip branch jobFinished has already been called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.w(TAG, "onStopJob : " + params);
        // Returns false, so a stopped job is not rescheduled by the dispatcher.
        return false;
    }

    private void initNextRetry() {
        Log.e(TAG, "Failed to load => Retry later");
        // A job rescheduled by jobFinished runs again with its first extras, so the next attempt
        // number goes into a new job, a minute or two later.
        jobFinished(parameters, false);
        // The tag comes from the wallpaper id's hash, so with setReplaceCurrent a new retry for
        // the same id replaces an older pending one. FOREVER keeps the job across device reboots.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(SetWallpaperScheduleService.class)
                .setTag(String.valueOf(parameters.getExtras().getString(EXTRA_ID).hashCode()))
                .setTrigger(Trigger.executionWindow(ALERT_RETRY_DELAY / 1000, 2 * ALERT_RETRY_DELAY / 1000))
                .setExtras(parameters.getExtras())
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true)
                .build());
    }

    /**
     * Same keys and values as RecurrentCheckService.resetLastWallPrefs: the id is marked as set
     * and the pending fields are cleared.
     */
    private void resetLastWallPrefs(String lastWallId) {
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_SET_WALL_ID, lastWallId);
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_ID, "");
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_URL, "");
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_ID, "");
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_NAME, "");
        PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_MESSAGE, "");
    }
}
