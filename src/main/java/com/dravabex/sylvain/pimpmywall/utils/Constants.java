package com.dravabex.sylvain.pimpmywall.utils;

public class Constants {

    /**
     * The directory name to store all our pictures (original and Modified)
     */

    public static final String DIRECTORY_NAME = "PimpMyWall";
    /**
     * This is a file name with its extension, not a path.
     */
    public static final String BASE_WALLPAPER_FILE = "base_wallpaper.png";
    public static final String CONTACT_EMAIL_ADDRESS = "contact@apps.example";
}
