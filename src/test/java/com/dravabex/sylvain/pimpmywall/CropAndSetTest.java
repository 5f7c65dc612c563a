/*
 * Opens the crop screen on images served by the local backend. It checks the crop frame's size in
 * both orientations, the wallpaper set from the crop, and the snackbar shown for an image that
 * fails to load. The Config line installs the WallpaperManager shadow from WallpaperTestSupport.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.Toolbar;

import com.dravabex.sylvain.pimpmywall.cropandset.CropAndSetWallpaperActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(shadows = WallpaperTestSupport.DeviceWallpaperManager.class)
public class CropAndSetTest extends WallpaperTestSupport {

    /**
     * Builds the screen from the intent made by its own factory method, so it carries the same
     * extras the app passes.
     */
    static CropAndSetWallpaperActivity open(String url) {
        return Robolectric.buildActivity(CropAndSetWallpaperActivity.class,
                CropAndSetWallpaperActivity.getNewTaskIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
    }

    @Test
    public void cropFrameFollowsScreenRatioAndCropAndSetSetsWallpaper() {
        CropAndSetWallpaperActivity crop = open(image("red-sunset"));
        CropImageView cropView = crop.findViewById(R.id.crop_and_set_crop_view);
        waitUntil("image loaded", () -> shows(cropView));
        DisplayMetrics screen = crop.getResources().getDisplayMetrics();

        // 400x300 image, portrait screen: the frame takes the full height at the screen's ratio.
        Bitmap cropped = cropView.getCroppedImage();
        assertEquals(300, cropped.getHeight());
        // Example: on a 1080x1920 screen the frame is 300 high and round(300 * 1080 / 1920) = 169
        // wide.
        assertEquals(Math.round(300f * screen.widthPixels / screen.heightPixels), cropped.getWidth());

        // The menu switches to the wallpaper's desired size (two screens wide): the full width.
        ((Toolbar) crop.findViewById(R.id.crop_and_set_toolbar)).getMenu().performIdentifierAction(R.id.action_crop_orientation, 0);
        cropped = cropView.getCroppedImage();
        assertEquals(400, cropped.getWidth());
        // Same screen: the desired size is 2160x1920, so the 400-wide frame is round(400 * 1920 /
        // 2160) = 356 high.
        assertEquals(Math.round(400f * screen.heightPixels / (2 * screen.widthPixels)), cropped.getHeight());

        crop.findViewById(R.id.crop_and_set_button).performClick();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(crop)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper is set at the desired size, not at the crop's 400x356.
        assertEquals(2 * screen.widthPixels, wallpaper.getWidth());
        assertEquals(screen.heightPixels, wallpaper.getHeight());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void urlThatFailsShowsTheError() {
        CropAndSetWallpaperActivity crop = open(image("no-such-image"));
        // Nothing ever loads, so the only signal is the snackbar text matching the failure string.
        waitUntil("error shown", () -> crop.getString(R.string.wallpaper_failed_to_load).equals(snackbar(crop)));
    }
}
