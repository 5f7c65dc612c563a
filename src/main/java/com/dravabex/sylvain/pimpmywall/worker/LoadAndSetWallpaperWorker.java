/*
 * Sets a wallpaper described by the worker's input data (id, image URL, sender name, sender id,
 * message) through LoadAndSetWallpaperHelper, unless that id is the one last set. Before loading,
 * the incoming fields are saved under the "last received" preferences. When the helper reports
 * success, resetLastWallPrefs stores the id as last set and blanks those fields, so a later
 * request with the same id completes at once. A download or set failure ends in Result.retry, so
 * WorkManager runs the worker again while the received fields stay saved.
 */
package com.dravabex.sylvain.pimpmywall.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.LoadAndSetWallpaperHelper;
import com.dravabex.sylvain.pimpmywall.utils.Logger;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

public class LoadAndSetWallpaperWorker extends RxWorker {

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    public static final String EXTRA_SENDER = "EXTRA_SENDER";
    public static final String EXTRA_SENDER_ID = "EXTRA_SENDER_ID";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String TAG = LoadAndSetWallpaperWorker.class.getSimpleName();

    public LoadAndSetWallpaperWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Single<Result> createWork() {
        // A custom Single lets the Result be emitted from the helper's asynchronous listener
        // callbacks; each branch below ends by calling observer.onSuccess exactly once.
        return new Single<Result>() {
            @Override
            protected void subscribeActual(final SingleObserver<? super Result> observer) {
                final Context context = getApplicationContext();
                // Any key missing from the input data reads as null; a null id never equals the
                // stored last-set id (default ""), so loading still proceeds.
                final String wallpaperId = getInputData().getString(EXTRA_ID);
                String wallpaperUrl = getInputData().getString(EXTRA_IMAGE_URL);
                String wallpaperSender = getInputData().getString(EXTRA_SENDER);
                String wallpaperMessage = getInputData().getString(EXTRA_MESSAGE);
                String wallpaperSenderId = getInputData().getString(EXTRA_SENDER_ID);

                // Wallpaper already set: nothing to do
                if (PreferencesManager.getInstance(context).getPref(PreferencesManager.PREF_LAST_SET_WALL_ID, "").equals(wallpaperId)) {
                    observer.onSuccess(Result.success());
                    return;
                } else {
                    // These are written before loading starts and are cleared only by
                    // resetLastWallPrefs after a success, so they survive failed attempts and
                    // retries.
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_ID, wallpaperId);
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_URL, wallpaperUrl);
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_ID, wallpaperSenderId);
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_NAME, wallpaperSender);
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_MESSAGE, wallpaperMessage);
                }

                Logger.i(TAG, "doWork : [wallpaperId = " + wallpaperId + "], [imageUrl = " + wallpaperUrl + "], [senderName = " + wallpaperSender + "]", context);

                LoadAndSetWallpaperHelper.Listener listener = new LoadAndSetWallpaperHelper.Listener() {
                    @Override
                    public void onSuccess() {
                        // Preferences are updated before success is reported, so the worker is not
                        // marked finished before the last-set id is stored.
                        resetLastWallPrefs(wallpaperId);
                        Log.i(TAG, "onSuccess()");
                        observer.onSuccess(Result.success());
                    }

                    @Override
                    public void onFailedToSetWallpaper() {
                        Log.w(TAG, "onFailedToSetWallpaper()");
                        // Retry rather than failure, so WorkManager schedules another attempt;
                        // download errors below are handled the same way.
                        observer.onSuccess(Result.retry());
                    }

                    @Override
                    public void onFailedToDownload() {
                        Log.w(TAG, "onFailedToDownload()");
                        observer.onSuccess(Result.retry());
                    }
                };

                new LoadAndSetWallpaperHelper(context).loadAndSetWallpaper(listener, wallpaperId, wallpaperUrl, wallpaperSender, wallpaperMessage,
                        wallpaperSenderId);
            }
        };
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Only logs; nothing here stops a load the helper has already started.
        Log.w(TAG, "onStopped");
    }

    /**
     * Saving the id as last set is what makes the check in subscribeActual skip a repeat request
     * for it; received fields are blanked to "", not removed.
     */
    private void resetLastWallPrefs(String wallpaperId) {
        Context context = getApplicationContext();
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_SET_WALL_ID, wallpaperId);
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_ID, "");
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_URL, "");
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_ID, "");
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_SENDER_NAME, "");
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_LAST_RECEIVED_WALL_MESSAGE, "");
    }

}
