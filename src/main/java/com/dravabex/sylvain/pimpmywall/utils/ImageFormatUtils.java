package com.dravabex.sylvain.pimpmywall.utils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Utility used to know if an image file name has a supported format.
 * </p>
 */

public class ImageFormatUtils {

    /**
     * Supported image formats.
     */
    private static final List<String> VALID_FORMATS = Arrays.asList(
            ".jpg",
            ".jpeg",
            ".png",
            ".bmp",
            ".dib",
            ".webp",
            ".tiff");

    private ImageFormatUtils() {}

    /**
     * Check if the format of the file name passed is supported.
     *
     * @param name that we should check the format from
     * @return true if the image format is supported, false otherwise
     */
    public static boolean isImageFormatValid(@NonNull String name) {
        // This is a suffix test on the lower-cased name. "IMG.JPG" passes, "a.png.bak" does not,
        // and ".tif" alone matches nothing.
        for (String format : VALID_FORMATS) {
            if (name.toLowerCase().endsWith(format)) {
                return true;
            }
        }
        return false;
    }
}
