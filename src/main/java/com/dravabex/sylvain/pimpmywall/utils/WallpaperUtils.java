package com.dravabex.sylvain.pimpmywall.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Class to tools that will help us to set the new wallpaper on the user's device.
 */

public class WallpaperUtils {

    private static final String TAG = WallpaperUtils.class.getSimpleName();

    /**
     * Set the {@link Bitmap} passed as the device wallpaper.
     *
     * @param context valid {@link Context}
     * @param wallpaperBitmap is the bitmap that will be applied to the user's device.
     * @return true if the {@link Bitmap} was successfully set as the wallpaper, false otherwise.
     */
    public static boolean setWallpaper(@NonNull Context context, @NonNull Bitmap wallpaperBitmap) {

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        // The rescaled copy is recycled only after a successful set; on IOException it is left to
        // the garbage collector. The bitmap passed in is never recycled, so the caller still owns
        // it.
        Bitmap rescaledBitmap = getWallBitmap(context, wallpaperBitmap);

        // Set the bitmap
        try {
            wallpaperManager.setBitmap(rescaledBitmap);
            rescaledBitmap.recycle(); // Free up memory
            return true;

        } catch (IOException e) {
            Log.e(TAG, "Could not set bitmap to wallpaper", e);

        }
        return false;
    }

    /**
     * Returns a new bitmap sized to the wallpaper manager's desired minimum size. Both preferences
     * read here default to true when unset.
     */
    public static Bitmap getWallBitmap(@NonNull Context context, @NonNull Bitmap wallpaperBitmap ) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        int[] screenSize = getRealScreenSize(context);
        int screenHeight = screenSize[0];
        int screenWidth = screenSize[1];

        boolean centerWalls = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PreferencesManager.PREF_CENTER_WALLS, true);

        // Check the right option is enable for this and apply filter
        boolean scrollWalls = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PreferencesManager.PREF_SCROLL_WALLS, true);

        // With scrolling off, offset steps are fixed and new dimensions are suggested. This
        // happens before the desired size is read below.
        if (!scrollWalls) {
            wallpaperManager.setWallpaperOffsetSteps(1.0f, 1.0f);
            wallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);
        }

        Bitmap rescaledBitmap;

        // Centering takes its cover scale from the screen size. The other branch takes it from the
        // desired size, which can differ.
        if (centerWalls) {
            // Center the image so it's the same for every devices.
            rescaledBitmap = BitmapUtils.scaleCenterCrop(wallpaperBitmap, wallpaperManager.getDesiredMinimumHeight(),
                    wallpaperManager.getDesiredMinimumWidth(),
                    screenHeight,
                    screenWidth);
        } else {
            rescaledBitmap = BitmapUtils.scaleToWallpaperSize(wallpaperBitmap, wallpaperManager.getDesiredMinimumHeight(),
                    wallpaperManager.getDesiredMinimumWidth());
        }

        // Sizes are logged as width X height.
        Log.d(TAG, "Desired size : [ " + wallpaperManager.getDesiredMinimumWidth() + " X " + wallpaperManager.getDesiredMinimumHeight() + " ]");
        Log.d(TAG, "bitmap size : [ " + wallpaperBitmap.getWidth() + " X " + wallpaperBitmap.getHeight() + " ]");
        Log.d(TAG, "result size : [ " + rescaledBitmap.getWidth() + " X " + rescaledBitmap.getHeight() + " ]");

        return rescaledBitmap;
    }

    /**
     * Returns the height and width of the device wallpaper.
     * This is the eligible region of the wallpaper where the whole image will be displayed.
     *
     * @param context valid {@link Context}
     * @return [screenHeight, screenWidth]
     */
    @SuppressWarnings("unused")
    public static int[] getWallpaperScreenSize(@NonNull Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        return new int[] {wallpaperManager.getDesiredMinimumHeight(), wallpaperManager.getDesiredMinimumWidth()};
    }

    /**
     * Returns the height and width of the device screen.
     *
     * @param context valid {@link Context}
     * @return [screenHeight, screenWidth]
     */
    public static int[] getRealScreenSize(@NonNull Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();

        int screenWidth = 0, screenHeight = 0;
        // From API 17 the full display size is read, system bars included. The fallbacks below
        // leave out decorations such as a navigation bar, so they can report less.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            //new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            screenWidth = realMetrics.widthPixels;
            screenHeight = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //reflection for this weird in-between time
            try {
                // Any failure in the lookup or the invoke, not only a missing method, falls back
                // to getWidth and getHeight.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                //this may not be 100% accurate, but it's all we've got
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            //This should be close, as lower API devices should not have window navigation bars
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        // Height comes first in the returned array.
        return new int[] {screenHeight, screenWidth};
    }
}
