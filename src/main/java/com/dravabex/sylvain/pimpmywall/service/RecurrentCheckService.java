/*
 * Runs a periodic job that applies a wallpaper that was received but never set. Each run first
 * schedules the next check through ScheduleHelper. It then compares the last-received and last-set
 * wallpaper ids kept in PreferencesManager, which SetWallpaperScheduleService writes. When a
 * received one is still pending, its stored URL, sender and message go to SetWallpaperHelper, and
 * the listener callbacks end the job.
 */
package com.dravabex.sylvain.pimpmywall.service;

import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;

@Deprecated
public class RecurrentCheckService extends JobService {

    private static final String TAG = RecurrentCheckService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The next check is scheduled before any work, so the chain of checks goes on even if this
        // run fails or is stopped.
        ScheduleHelper.prepareNextCheckJob(this);
        checkLastWall(params);

        // True: the load runs on, and jobFinished ends the job when it is over or nothing is
        // pending.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        //Called if job stop for required condition
        return false;
    }

    private void checkLastWall(final JobParameters params) {
        // Both ids default to "" when absent, so a missing preference reads as nothing received or
        // nothing set.
        final String lastReceivedWallId = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_RECEIVED_WALL_ID, "");
        final String lastSetWallId = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_SET_WALL_ID, "");

        // Nothing is pending when the received id was cleared or equals the last set one; for
        // example, received "42" and set "42" ends the job at once without loading.
        if (TextUtils.isEmpty(lastReceivedWallId) || lastReceivedWallId.equals(lastSetWallId)) {
            jobFinished(params, false);
            return;
        }

        final String imageUrl = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_RECEIVED_WALL_URL, "");
        final String senderId = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_ID, "");
        final String senderName = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_NAME, "");
        final String message = PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_LAST_RECEIVED_WALL_MESSAGE, "");

        final SetWallpaperHelper.Listener listener = new SetWallpaperHelper.Listener() {
            @Override
            public void onSuccess() {
                // Marking the id as set and clearing the received fields makes the next check stop
                // at the early return above.
                resetLastWallPrefs(lastReceivedWallId);
                jobFinished(params, false);
            }

            @Override
            public void onFailedToSetWallpaper() {
                // No reschedule here, but the pending preferences stay, so the next periodic check
                // tries this wallpaper again.
                jobFinished(params, false);
            }

            @Override
            public void onFailedToDownload() {
                // A download failure asks the dispatcher to reschedule this job.
                jobFinished(params, true);
            }
        };
        SetWallpaperHelper setWallpaperHelper = new SetWallpaperHelper(this);
        setWallpaperHelper.loadAndSetWallpaper(listener, lastReceivedWallId, imageUrl, senderName, message, senderId);
    }

    /**
     * Uses the same keys and values as SetWallpaperScheduleService.resetLastWallPrefs, so both
     * services leave the same pending state behind.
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
