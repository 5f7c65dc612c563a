package com.dravabex.sylvain.pimpmywall.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * <p>
 * Utility mainly used for Bitmap transformation.
 * </p>
 */

public class BitmapUtils {

    /**
     * Calculates the scale to apply to the {@link Bitmap} passed.
     * <p>
     * The scaling is such that once the {@link Bitmap} is drawn on a {@link android.graphics.Canvas}
     * no empty space will be visible.
     *
     * @param source {@link Bitmap} to scale
     * @param screenHeight height of the screen the {@link Bitmap} will be drawn onto
     * @param screenWidth width of the screen the {@link Bitmap} will be drawn onto
     * @return {@link Bitmap} scaled, ready to be drawn to screen
     */

    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth, int screenHeight, int screenWidth) {
        // The output always has exactly newWidth x newHeight pixels in the source's config,
        // whatever the screen size. Bitmap.createBitmap throws if either size is zero or negative.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) screenHeight / sourceHeight;
        // Worked example: a 1000x500 source with screenWidth 1080 and screenHeight 1920 gives
        // 1920/500 = 3.84 and 1080/1000 = 1.08, so the scale is 3.84 and the drawn size is
        // 3840x1920.
        float yScale = (float) screenWidth / sourceWidth;
        float scale = 1;
        if (yScale > xScale)
            scale = yScale;
        else
            scale = xScale;

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        // A negative offset crops the overflow equally on both sides. A 3840-wide scaled image in
        // a 1080-wide bitmap starts at left (1080 - 3840) / 2 = -1380.
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Canvas canvas = new Canvas(dest);
        // A null source rect draws the whole source, stretched into targetRect. Anything outside
        // dest is clipped.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Same as scaleCenterCrop, but the cover scale is taken from the desired size itself, so the
     * image fills the whole output with no gap. Example: 1000x500 into 2160x1920 gives scales 2.16
     * and 3.84, so it draws 3840x1920 at left -840, top 0.
     */
    public static Bitmap scaleToWallpaperSize(Bitmap source, int desiredHeight, int desiredWidth) {
        Bitmap dest = Bitmap.createBitmap(desiredWidth, desiredHeight, source.getConfig());

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) desiredWidth / sourceWidth;
        float yScale = (float) desiredHeight / sourceHeight;
        float scale = 1;
        if (yScale > xScale)
            scale = yScale;
        else
            scale = xScale;

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (desiredWidth - scaledWidth) / 2;
        float top = (desiredHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Convert any {@link Drawable} to a {@link Bitmap}.
     *
     * @param drawable {@link Drawable} to be converted
     * @return a {@link Bitmap} of the {@link Drawable} passed.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy, so recycling the result also affects
        // the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report zero or a negative value, and get a 1x1 bitmap
        // holding a single color.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
        }

        Canvas canvas = new Canvas(bitmap);
        // Drawing uses the bounds, so they must be set first. This changes the bounds of the
        // drawable passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
