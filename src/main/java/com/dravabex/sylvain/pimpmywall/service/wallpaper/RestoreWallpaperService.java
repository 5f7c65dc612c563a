/*
 * Restores the wallpaper from a bitmap that ImageSaver stored under Constants.BASE_WALLPAPER_FILE.
 * Each start command dismisses the wallpaper notification, loads that file, sets it as wallpaper,
 * shows a toast and stops the service. The work runs synchronously in onStartCommand, and
 * START_NOT_STICKY keeps a killed process from restarting it.
 */
package com.dravabex.sylvain.pimpmywall.service.wallpaper;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.service.SetWallpaperHelper;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.dravabex.sylvain.pimpmywall.utils.WallpaperUtils;

public class RestoreWallpaperService extends Service {

    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SetWallpaperHelper.WALL_NOTIFICATION_ID);

        restoreWallpaper();
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void restoreWallpaper() {
        Bitmap baseWallpaper = loadBaseWallpaper();

        // When no saved bitmap can be loaded, the wallpaper stays as it is and no toast is shown,
        // but the service still stops.
        if (baseWallpaper != null) {
            WallpaperUtils.setWallpaper(this, baseWallpaper);
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Toast.makeText(
                                    RestoreWallpaperService.this,
                                    getString(R.string.toast_wallpaper_restored),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
        stopSelf();
    }

    private Bitmap loadBaseWallpaper() {
        ImageSaver saver = new ImageSaver(this);
        return saver
                .setFileName(Constants.BASE_WALLPAPER_FILE)
                .setDirectoryName(Constants.DIRECTORY_NAME)
                .setExternal(true)
                .load();
    }

    /**
     * onStartCommand runs on the main thread, so new Handler() binds to the main looper and the
     * toast appears after the current call returns, once stopSelf has already been requested.
     */
    private void runOnUiThread(final Runnable runnable) {
        new Handler().post(runnable);
    }
}
