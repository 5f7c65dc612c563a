/*
 * Downloads an image with Picasso, sets it as the device wallpaper and reports the outcome to a
 * Listener. loadAndSetWallpaper stores the request fields and resets the flags. loadImageFromUrl
 * then posts a load to the main thread at once and again after 5000 ms. The Target's callbacks
 * lead either to setImageWallpaper, which rescales, sets, optionally saves, notifies and sends an
 * acknowledgement, or to onFailedToDownload. The bitmapLoaded and canceled flags are shared by the
 * posted runnable, the callbacks and cancel(), and a new call overwrites the previous request's
 * fields.
 */
package com.dravabex.sylvain.pimpmywall.service.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.dravabex.sylvain.pimpmywall.utils.Logger;
import com.dravabex.sylvain.pimpmywall.utils.NotificationUtils;
import com.dravabex.sylvain.pimpmywall.utils.WallpaperUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class LoadAndSetWallpaperHelper {
    private static final String TAG = LoadAndSetWallpaperHelper.class.getSimpleName();
    private final Context context;
    private String imageUrl;
    private String wallpaperId;
    private String senderName;
    private String message;
    private String senderId;
    private Bitmap wallpaper;
    private Target picassoTarget;
    private boolean bitmapLoaded;
    private boolean canceled;
    private Listener listener;
    /**
     * Bound to the main looper, so the posted loads and the removeCallbacksAndMessages calls in
     * cancel() and onBitmapFailed all act on one queue.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());

    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();

    public LoadAndSetWallpaperHelper(Context context) {
        this.context = context;
    }

    public void loadAndSetWallpaper(Listener listener, String wallpaperId, String imageUrl, String senderName, String message, String senderId) {
        this.listener = listener;
        this.wallpaperId = wallpaperId;
        this.imageUrl = imageUrl;
        this.senderName = senderName;
        this.message = message;
        this.senderId = senderId;
        // Both flags are reset so that a helper reused for a new request neither skips the load
        // nor drops the result because of the previous request.
        bitmapLoaded = false;
        canceled = false;
        loadImageFromUrl();
    }

    /**
     * Checked in setImageWallpaper and onBitmapFailed, so the download keeps running. A bitmap or
     * failure that arrives after this is dropped and the listener is not called. The delayed
     * second load is dropped.
     */
    public void cancel() {
        canceled = true;
        loadHandler.removeCallbacksAndMessages(null);
    }

    private void loadImageFromUrl() {
        Logger.i(TAG, "loadImageFromUrl : " + imageUrl, context);
        UserProvider.getInstance().refreshToken();
        Picasso.get().setLoggingEnabled(true);
        picassoTarget = getTarget();
        // Add to set of Targets to prevent them being garbage-collected.
        protectedFromGarbageCollectorTargets.add(picassoTarget);

        // Posted twice: at once and again after 5000 ms. The delayed run starts a second load only
        // if no bitmap has arrived yet; a failure or cancel() drops it. It reads picassoTarget
        // when it runs, not when it is posted.
        Runnable runnable = () -> {
            if (!bitmapLoaded) {
                Picasso.get()
                        .load(imageUrl)
                        .into(picassoTarget);
            }
        };
        loadHandler.post(runnable);
        loadHandler.postDelayed(runnable, 5000);
    }

    /**
     * The callbacks read the helper's fields when they fire, not when the target is built, so
     * results go to whatever listener the helper holds at that moment.
     */
    private Target getTarget() {
        return new Target() {
            @Override
            public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "onBitmapLoaded");
                // Only the first non-null bitmap is used: if the immediate and the delayed load
                // both deliver, the second sees bitmapLoaded true and only leaves the set.
                // addRecentUser still runs when canceled makes setImageWallpaper return early.
                if (loadedBitmap != null && !bitmapLoaded) {
                    bitmapLoaded = true;
                    Logger.i(TAG, "Bitmap loaded and not null", context);
                    wallpaper = loadedBitmap;
                    setImageWallpaper(wallpaper);
                    UserProvider.getInstance().addRecentUser(senderId, context);
                }
                protectedFromGarbageCollectorTargets.remove(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.w(TAG, "onBitmapFailed");
                // Pending posts are cleared before the listener runs, so a retry the listener
                // starts posts fresh runnables that this call does not remove.
                loadHandler.removeCallbacksAndMessages(null);
                if (!canceled) {
                    listener.onFailedToDownload();
                }
                protectedFromGarbageCollectorTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    private void setImageWallpaper(Bitmap bitmap) {
        Logger.i(TAG, "setImageWallpaper", context);
        if (canceled) {
            return;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // The wallpaper gets the rescaled bitmap, while saveBitmap below stores the bitmap as
        // downloaded.
        Bitmap rescaledBitmap = WallpaperUtils.getWallBitmap(context, bitmap);

        try {
            wallpaperManager.setBitmap(rescaledBitmap);
            // Try to save image if option is activated
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if (prefs.getBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false)) {
                saveBitmap(bitmap, wallpaperId);
            }
            NotificationUtils.displayWallpaperNotification(context, imageUrl, senderName, message, wallpaperId);
            // Only the rescaled bitmap is recycled, and only after setBitmap and the notification
            // have used it.
            rescaledBitmap.recycle();
            // The listener hears onSuccess only after the acknowledgement request answers or
            // fails.
            sendAck();
        } catch (IOException e) {
            Logger.i(TAG, "Could not set bitmap to wallpaper\n EXCEPTION : " + e, context);
            listener.onFailedToSetWallpaper();
        }
    }

    /**
     * Files are named after the wallpaper id, so id abc gives abc.png and saving the same id again
     * reuses that name; the gallery is refreshed only when ImageSaver returns a file.
     */
    private void saveBitmap(final Bitmap bitmap, String wallpaperName) {
        ImageSaver saver = new ImageSaver(this.context);
        File file = saver
                .setFileName(wallpaperName + ".png")
                .setDirectoryName(Constants.DIRECTORY_NAME)
                .setExternal(true)
                .save(bitmap);

        if (file != null) {
            refreshGallery(file);
        }
    }

    private void refreshGallery(File toRefresh) {
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(toRefresh);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    private void sendAck() {
        DataManager.getInstance().sendWallpaperAck(wallpaperId, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                // The response is cast to EmptyEnvelope; success or not only changes the log line.
                if (((EmptyEnvelope) response).isSuccess()) {
                    Logger.i(TAG, "Send ACK success", context);
                } else {
                    Logger.i(TAG, "Send ACK error", context);
                }
                listener.onSuccess();
            }

            @Override
            public void onError(String error) {
                Logger.i(TAG, "Send ACK failed", context);
                // Anyway, we want to execute onSuccess.
                listener.onSuccess();
            }
        });
    }

    /**
     * onSuccess follows the acknowledgement, onFailedToSetWallpaper follows an IOException while
     * setting, and onFailedToDownload follows a Picasso failure when cancel() has not been called.
     */
    public interface Listener {
        void onSuccess();

        void onFailedToSetWallpaper();

        void onFailedToDownload();
    }
}
