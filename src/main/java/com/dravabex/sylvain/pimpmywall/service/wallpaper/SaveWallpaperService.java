/*
 * Downloads images with Picasso and saves each one as a PNG in the app's directory on external
 * storage, then has the media scanner index it and shows a toast. Each start command with an image
 * URL adds one to pendingSaves and starts a load. The count drops when a bitmap arrives or when
 * retries run out, and the service stops itself at zero. Failed downloads are retried through the
 * same path, with one currentRetry counter shared across all requests. START_REDELIVER_INTENT has
 * the system resend the intent if the process is killed before stopSelf.
 */
package com.dravabex.sylvain.pimpmywall.service.wallpaper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SaveWallpaperService extends Service {

    private static final String TAG = SaveWallpaperService.class.getSimpleName();
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final int MAX_RETRY = 3;
    /**
     * Counts failed attempts over the service's lifetime; it is not reset per request.
     */
    private int currentRetry = 0;
    private Target picassoTarget;
    /**
     * Save requests still downloading; the service stops once none is left.
     */
    private int pendingSaves = 0;

    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        String imageUrl = extras.getString(EXTRA_IMAGE_URL);
        // A start without the URL extra neither counts nor loads, so it cannot bring pendingSaves
        // to zero by itself.
        if (imageUrl != null) {
            pendingSaves++;
            loadImageFromUrl(imageUrl);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadImageFromUrl(@NonNull String url) {
        // picassoTarget keeps only the latest target; the set is what holds every pending one.
        picassoTarget = getTarget(url);
        // Picasso holds targets weakly: the set keeps each one until it calls back.
        protectedFromGarbageCollectorTargets.add(picassoTarget);
        Picasso.get()
                .load(url)
                .into(picassoTarget);
    }

    private Target getTarget(@NonNull String url) {
        return new Target() {
            @Override
            public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "Bitmap loaded");
                if (loadedBitmap != null) {
                    saveBitmap(loadedBitmap);
                }
                protectedFromGarbageCollectorTargets.remove(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // With MAX_RETRY 3 and a fresh counter, a URL that keeps failing is tried four
                // times: the first load plus three retries, as currentRetry goes 1, 2, 3. A retry
                // calls loadImageFromUrl without touching pendingSaves, so the request still
                // counts once.
                if (currentRetry < MAX_RETRY) {
                    Log.d(TAG, "failed, let's retry");
                    currentRetry++;
                    loadImageFromUrl(url);
                } else {
                    Log.d(TAG, "Retried " + currentRetry + " times... It's time to give up...");
                    if (--pendingSaves == 0) {
                        stopSelf();
                    }
                }
                protectedFromGarbageCollectorTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    private void saveBitmap(final Bitmap bitmap) {
        ImageSaver saver = new ImageSaver(this);
        File file = saver
                .setFileName(System.currentTimeMillis() + ".png")
                .setDirectoryName(Constants.DIRECTORY_NAME)
                .setExternal(true)
                .save(bitmap);
        if (file != null) {
            refreshGallery(file);
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    SaveWallpaperService.this,
                                    getString(R.string.toast_image_saved),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
        // Reached whenever a bitmap arrives, saved or not; the last failed retry stops it too.
        if (--pendingSaves == 0) {
            stopSelf();
        }
    }

    private void refreshGallery(File file) {
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    private void runOnUiThread(final Runnable runnable) {
        new Handler().post(runnable);
    }
}
