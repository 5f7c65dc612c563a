/*
 * Downloads an image with Picasso, scales it to the wallpaper size, sets it as the system
 * wallpaper, then may save it, shows a notification and posts an acknowledgement to the server.
 * Results go back through Listener. Each load arms a five-minute timeout Handler, and failed loads
 * are retried with a growing delay. Once the retries run out or the timeout fires,
 * onFailedToDownload is reported. The request's fields are set in loadAndSetWallpaper and read
 * later by the asynchronous callbacks. Both Handlers are built with the calling thread's Looper,
 * so loads must start on a thread that has one.
 */
package com.dravabex.sylvain.pimpmywall.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.RequestManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.request.JacksonJsonRequest;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;
import com.dravabex.sylvain.pimpmywall.utils.BitmapUtils;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.dravabex.sylvain.pimpmywall.utils.Logger;
import com.dravabex.sylvain.pimpmywall.utils.WallpaperUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

@Deprecated
public class SetWallpaperHelper {

    private static final String TAG = SetWallpaperHelper.class.getSimpleName();
    /**
     * 5 × 60 × 1000 = 300000 ms per attempt; the timeout is armed again on every retry.
     */
    private static final int DOWNLOAD_TIMEOUT = 5 * 60 * 1000;
    private static final String REQUEST_TAG = "wallpaper_ack";
    /**
     * With currentRetry starting at 0, failures one to five retry after 2, 4, 6, 8 and 10 s; the
     * sixth failure gives up, so there are six attempts in all.
     */
    private static final int MAX_INTERNAL_RETRY = 5;

    /**
     * notify with a fixed id replaces the previous wallpaper notification instead of stacking a
     * new one.
     */
    public static final int WALL_NOTIFICATION_ID = 1001;

    private Bitmap wallpaper;
    private String wallpaperId;
    private String imageUrl;
    private Listener listener;
    private String senderName;
    private String message;
    /**
     * Set once a bitmap has been handled; it stops a second bitmap from being applied and tells
     * the timeout whether to fire.
     */
    private boolean bitmapLoaded;
    private Handler retryDownloadHandler;
    private Handler downloadTimeoutHandler;
    /* Picasso holds a Target weakly: this keeps the current load's until it calls back */
    private Target picassoTarget;
    private String senderId;
    private int currentRetry = 0;

    private final Context context;

    public SetWallpaperHelper(Context context) {
        this.context = context;
    }

    /**
     * The arguments are kept in fields because the Picasso, Handler and Volley callbacks read them
     * long after this call returns.
     */
    public void loadAndSetWallpaper(Listener listener, final String wallpaperId, String imageUrl, String senderName, String message,
            String senderId) {
        this.listener = listener;
        this.wallpaperId = wallpaperId;
        this.imageUrl = imageUrl;
        this.senderName = senderName;
        this.message = message;
        this.senderId = senderId;
        bitmapLoaded = false;
        loadImageFromUrl();
    }

    private void loadImageFromUrl() {
        Logger.i(TAG, "loadImageFromUrl : " + imageUrl, context);
        // The timeout is armed before the load starts, so a load that never calls back still ends
        // in a failure report.
        startTimeoutHandler();

        Picasso.get().setLoggingEnabled(true);
        Picasso.get().load(imageUrl)
                .into(picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Log.d(TAG, "onBitmapLoaded");
                        // The timeout is cancelled first so it cannot report a failure for a load
                        // that has just succeeded.
                        if (bitmap != null && !bitmapLoaded) {
                            downloadTimeoutHandler.removeCallbacksAndMessages(null);
                            bitmapLoaded = true;
                            Logger.i(TAG, "Bitmap loaded and not null", context);
                            wallpaper = bitmap;
                            setImageWallpaper(wallpaper);

                            //Add this wallpaper sender into recent user list
                            UserProvider.getInstance().addRecentUser(senderId, context);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Log.d(TAG, "onBitmapFailed");
                        // For example, a third failure has currentRetry 2, becomes 3, and
                        // schedules the next load after 6000 ms.
                        if (currentRetry < MAX_INTERNAL_RETRY) {
                            Logger.e(TAG, "Bitmap NOT LOADED, retry" + (currentRetry + 1) + " Error : " + e.getMessage(), context);
                            currentRetry++;
                            retryLoadBitmap(currentRetry);
                        } else {
                            Logger.e(TAG, "Bitmap NOT LOADED, retry MAX end", context);
                            initNextRetry();
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    private void startTimeoutHandler() {
        Logger.d(TAG, "Let's start the timeout...", context);
        // A retry arms a new timeout, so the previous load's one is cancelled first.
        if (downloadTimeoutHandler != null) {
            downloadTimeoutHandler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the current thread's Looper, which later delivers the delayed
        // message on that thread.
        downloadTimeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // If the bitmap arrived before this message, the timeout does nothing.
                if (!bitmapLoaded) {
                    Logger.w(TAG, "Download image TIMEOUT", context);
                    initNextRetry();
                }
            }
        };
        downloadTimeoutHandler.sendEmptyMessageDelayed(0, DOWNLOAD_TIMEOUT);
    }

    /**
     * Scales the bitmap, sets it, optionally saves the original, shows a notification and sends
     * the ack. Success is reported only from the ack callbacks, and failure only when setBitmap
     * throws.
     */
    private void setImageWallpaper(final Bitmap bitmap) {
        Logger.i(TAG, "setImageWallpaper", context);
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // Index 0 is the height and index 1 the width.
        int[] screenSize = WallpaperUtils.getRealScreenSize(context);
        int heightScreen = screenSize[0];
        int widthScreen = screenSize[1];

        final boolean centerWalls = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PreferencesManager.PREF_CENTER_WALLS, true);
        final Bitmap readyToSetBitmap;
        // The preference defaults to true. Center-crop also uses the real screen size, while the
        // other mode scales only to the wallpaper manager's desired minimum size.
        if (centerWalls) {
            readyToSetBitmap = BitmapUtils
                    .scaleCenterCrop(bitmap, wallpaperManager.getDesiredMinimumHeight(), wallpaperManager.getDesiredMinimumWidth(),
                            heightScreen, widthScreen);
        } else {
            readyToSetBitmap = BitmapUtils
                    .scaleToWallpaperSize(bitmap, wallpaperManager.getDesiredMinimumHeight(), wallpaperManager.getDesiredMinimumWidth());
        }
        Log.d(TAG,
                "Desired size : [ " + wallpaperManager.getDesiredMinimumWidth() + " X " + wallpaperManager.getDesiredMinimumHeight() + " ]");
        Log.d(TAG, "bitmap size : [ " + bitmap.getWidth() + " X " + bitmap.getHeight() + " ]");
        Log.d(TAG, "result size : [ " + readyToSetBitmap.getWidth() + " X " + readyToSetBitmap.getHeight() + " ]");

        try {
            // If this throws, the save, notification and ack below are skipped and the catch
            // reports the failure.
            wallpaperManager.setBitmap(readyToSetBitmap);

            final boolean saveAllImages = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false);
            if (saveAllImages) {
                // The original downloaded bitmap is saved, not the scaled copy that was set.
                saveBitmap(bitmap, wallpaperId);
            }
            displayNotification();
            // The scaled copy is recycled only after setBitmap, the only place that uses it.
            readyToSetBitmap.recycle();

            // The ack is sent last because its callbacks are the ones that report success.
            sendAck();
        } catch (IOException e) {
            Logger.i(TAG, "Could not set bitmap to wallpaper\n EXCEPTION : " + e, context);
            // Pending retry and timeout messages are cleared before the failure is reported.
            removeCallback();
            listener.onFailedToSetWallpaper();
        }
    }

    /**
     * The file is named after the wallpaper id with a .png suffix, so saving the same id again
     * uses the same name.
     */
    private void saveBitmap(final Bitmap bitmap, final String wallpaperId) {
        final File file = new ImageSaver(context)
                .setFileName(wallpaperId + ".png")
                .setDirectoryName(Constants.DIRECTORY_NAME)
                .setExternal(true)
                .save(bitmap);
        // The media scan broadcast lets gallery apps list the new file.
        refreshGallery(file);
    }

    private void refreshGallery(File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(imageFile));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Posts to the base URL, then the ack path, then the wallpaper id, with the user token. The
     * error callback and the response callback both end with removeCallback and onSuccess. Because
     * the wallpaper is already set, the result of the ack is only logged.
     */
    private void sendAck() {
        final JacksonJsonRequest<EmptyEnvelope> request = new JacksonJsonRequest<>(Request.Method.POST,
                context.getString(R.string.base_url) + "/_ah/api/wallpapers/v1/ack/" + wallpaperId, UserProvider.getInstance().getUserToken(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.i(TAG, "Send ACK failed", context);
                        removeCallback();
                        listener.onSuccess();
                    }
                }, new Response.Listener<EmptyEnvelope>() {
            @Override
            public void onResponse(EmptyEnvelope response) {
                if (response.isSuccess()) {
                    Logger.i(TAG, "Send ACK success", context);
                } else {
                    Logger.i(TAG, "Send ACK error", context);
                }
                removeCallback();
                listener.onSuccess();
            }
        }, new TypeReference<EmptyEnvelope>() {
        });
        RequestManager.getInstance(context).addRequest(request, REQUEST_TAG);
    }

    private void displayNotification() {
        Logger.i(TAG, "displayNotification", context);
        // Request codes 0, 1 and 2 keep the three PendingIntents apart, since intents that differ
        // only in extras would otherwise match.
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent restoreIntent = new Intent(context, RestoreWallpaperService.class);
        // The restore and save intents are one-shot, so each action can be used only once.
        final PendingIntent pendingRestoreWallpaper = PendingIntent.getService(context, 1, restoreIntent, PendingIntent.FLAG_ONE_SHOT);

        final Intent saveIntent = new Intent(context, SaveWallpaperService.class);
        Bundle bundle = new Bundle();
        // The save service is given the image URL, not the bitmap.
        bundle.putString(SaveWallpaperService.EXTRA_IMAGE_URL, imageUrl);
        saveIntent.putExtras(bundle);
        final PendingIntent pendingSaveWallpaper = PendingIntent.getService(context, 2, saveIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notif_image)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentTitle(context.getString(R.string.notif_pimped, senderName))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .addAction(new NotificationCompat.Action(R.drawable.ic_photo_album_white_24dp,
                        context.getString(R.string.notification_restore),
                        pendingRestoreWallpaper));

        // Uses the same preference as setImageWallpaper: when every image is saved already, no
        // save action is offered.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false)) {
            mBuilder.addAction(
                    new NotificationCompat.Action(R.drawable.ic_file_download_white_24dp, context.getString(R.string.notification_save),
                            pendingSaveWallpaper));
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(WALL_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * The Handler is created once and reused; the delay is currentRetry × 2000 ms.
     */
    private void retryLoadBitmap(int currentRetry) {
        // Retry downloading bitmap after a delay growing by 2 seconds with each attempt
        if (retryDownloadHandler == null) {
            retryDownloadHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    loadImageFromUrl();
                }
            };
        }

        retryDownloadHandler.sendEmptyMessageDelayed(0, (currentRetry * 2000));
    }

    private void initNextRetry() {
        // The failure is reported first, then all pending retry and timeout messages are cleared.
        listener.onFailedToDownload();
        removeCallback();
    }

    /**
     * Clears both Handlers so that no stale retry or timeout fires after a result has been
     * reported.
     */
    private void removeCallback() {
        if (retryDownloadHandler != null) {
            retryDownloadHandler.removeCallbacksAndMessages(null);
        }

        if (downloadTimeoutHandler != null) {
            downloadTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * onSuccess follows a set wallpaper whatever the ack result, onFailedToSetWallpaper follows a
     * setBitmap IOException, and onFailedToDownload follows retries running out or the timeout.
     */
    public interface Listener {
        void onSuccess();

        void onFailedToSetWallpaper();

        void onFailedToDownload();
    }
}
