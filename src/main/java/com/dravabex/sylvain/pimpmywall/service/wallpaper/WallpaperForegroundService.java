/*
 * Foreground service that runs one wallpaper push through LoadAndSetWallpaperHelper while showing
 * an ongoing notification with a cancel action. startService packs the push fields into an intent.
 * onStartCommand copies them into fields and enters the foreground, then either starts the helper
 * or, for the cancel action or a null intent, cancels the helper and stops. The helper and its
 * listener are created once and reused, and a download failure restarts the load up to MAX_RETRY
 * times before the service stops.
 */
package com.dravabex.sylvain.pimpmywall.service.wallpaper;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.utils.NotificationUtils;

public class WallpaperForegroundService extends Service {

    private static final String TAG = WallpaperForegroundService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 5464;
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_SENDER = "EXTRA_SENDER";
    private static final String EXTRA_SENDER_ID = "EXTRA_SENDER_ID";

    public static final String INTENT_ACTION_CANCEL = "INTENT_ACTION_CANCEL";
    public static final int ACTION_CANCEL = 54641;
    private static final int MAX_RETRY = 3;

    private LoadAndSetWallpaperHelper.Listener listener;
    private LoadAndSetWallpaperHelper loadAndSetWallpaperHelper;

    private String wallpaperId;
    private String imageUrl;
    private String senderName;
    private String message;
    private String senderId;
    private int currentRetry = 0;

    /**
     * On Android O and later a service started with startForegroundService must call
     * startForeground, which is why onStartCommand calls it on every path, cancel included.
     */
    public static void startService(@NonNull Context context,
                                    @NonNull String wallpaperId,
                                    @NonNull String message,
                                    @NonNull String senderName,
                                    @NonNull String imageUrl,
                                    @NonNull String senderId) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, wallpaperId);
        bundle.putString(EXTRA_IMAGE_URL, imageUrl);
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putString(EXTRA_SENDER, senderName);
        bundle.putString(EXTRA_SENDER_ID, senderId);
        Intent intent = new Intent(context, WallpaperForegroundService.class);
        intent.putExtras(bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (loadAndSetWallpaperHelper == null) {
            loadAndSetWallpaperHelper = new LoadAndSetWallpaperHelper(this);
        }
        // The cancel intent carries no extras. In that case the previous request's fields are
        // kept, and the notification shows the last sender name. A sticky restart after the
        // process died brings no intent: nothing is left to load, so it ends as a cancel does.
        getExtraData(intent);
        startForeground();

        if (intent == null || INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            loadAndSetWallpaperHelper.cancel();
            stop();
        } else {
            // Each new push resets the retry count, so a push that follows a failed one gets its
            // own retries.
            currentRetry = 0;
            loadAndSetWallpaper();
        }
        return START_STICKY;
    }

    private void startForeground() {
        Intent cancelIntent = new Intent(this, WallpaperForegroundService.class);
        cancelIntent.setAction(INTENT_ACTION_CANCEL);
        // The notification's cancel button sends this intent back to onStartCommand, where its
        // action routes it to cancel().
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, 0);
        // senderName comes from getExtraData, which must run first; before any extras have arrived
        // it is null.
        startForeground(NOTIFICATION_ID, NotificationUtils.getPimpComingNotification(this, senderName, cancelPendingIntent));
    }

    /**
     * Missing extras leave every field as it was rather than clearing it.
     */
    private void getExtraData(@Nullable Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            this.wallpaperId = extras.getString(EXTRA_ID);
            this.imageUrl = extras.getString(EXTRA_IMAGE_URL);
            this.senderName = extras.getString(EXTRA_SENDER);
            this.message = extras.getString(EXTRA_MESSAGE);
            this.senderId = extras.getString(EXTRA_SENDER_ID);
        } else {
            Log.e(TAG, "Extras null, use start service pattern");
        }
    }

    private void loadAndSetWallpaper() {
        // Built once and reused for every push; it reads currentRetry when called, so the reset in
        // onStartCommand applies to it.
        if (listener == null) {
            listener = new LoadAndSetWallpaperHelper.Listener() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "onSuccess()");
                    stop();
                }

                @Override
                public void onFailedToSetWallpaper() {
                    Log.e(TAG, "onFailedToSetWallpaper()");
                    stop();
                }

                @Override
                public void onFailedToDownload() {
                    Log.e(TAG, "onFailedToDownload()");
                    // Restarts the whole load with the same fields, up to MAX_RETRY times for a
                    // push; then the service gives up and stops.
                    if (currentRetry < MAX_RETRY) {
                        // After three failures currentRetry is 3, so the fourth failure calls
                        // stop(): a push gets at most four helper runs.
                        currentRetry++;
                        loadAndSetWallpaper();
                    } else {
                        stop();
                    }
                }
            };
        }
        loadAndSetWallpaperHelper.loadAndSetWallpaper(listener, wallpaperId, imageUrl, senderName, message, senderId);
    }

    private void stop() {
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
