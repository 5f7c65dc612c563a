/*
 * Singleton wrapper over one private SharedPreferences file named after the app package, offering
 * typed save and read overloads keyed by the public constants. Every save uses apply(), so the new
 * value is visible to reads at once while the disk write happens in the background. clear() wipes
 * both that file and the app's default preferences, the second of which savePref and getPref never
 * touch.
 */
package com.dravabex.sylvain.pimpmywall.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.util.Set;

public class PreferencesManager {

    public static String PREF_USER_ID = "PREF_USER_ID";
    public static String PREF_ACTIVATE = "PREF_ACTIVATE";
    public static String PREF_GCM_TOKEN = "PREF_GCM_TOKEN";
    public static String PREF_USER_REGISTRED = "PREF_USER_REGISTRED";
    public static String PREF_FIRST_TIME = "PREF_FIRST_TIME";
    public static String PREF_LAST_RECEIVED_WALL_ID = "PREF_LAST_RECEIVED_WALL_ID";
    public static String PREF_RECENT_USERS_LIST = "PREF_RECENT_USERS_LIST";
    public static String PREF_LAST_SET_WALL_ID = "PREF_LAST_SET_WALL_ID";
    public static String PREF_LAST_RECEIVED_WALL_URL = "PREF_LAST_RECEIVED_WALL_URL";
    public static String PREF_LAST_RECEIVED_WALL_SENDER_NAME = "PREF_LAST_RECEIVED_WALL_SENDER_NAME";
    public static String PREF_LAST_RECEIVED_WALL_SENDER_ID = "PREF_LAST_RECEIVED_WALL_SENDER_ID";
    public static String PREF_LAST_RECEIVED_WALL_MESSAGE = "PREF_LAST_RECEIVED_WALL_MESSAGE";

    public static String PREF_SAVE_ALL_IMAGES = "pref_save_all_images";
    public static String PREF_CENTER_WALLS = "pref_center_wallpapers";
    public static String PREF_SCROLL_WALLS = "pref_scroll_wallpapers";

    private static PreferencesManager instance;
    private Context context;

    private SharedPreferences sharedPreferences;

    /**
     * The first context given creates the instance and is kept; contexts passed in later calls are
     * ignored.
     */
    public static PreferencesManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }

        return instance;
    }

    private PreferencesManager(@NonNull Context context) {
        this.context = context;

        this.sharedPreferences = context.getSharedPreferences("com.dravabex.sylvain.pimpmywall", Context.MODE_PRIVATE);
    }

    public void clear() {
        // Both stores are cleared, so any value kept in the default preferences is also reset, not
        // only those written through savePref.
        sharedPreferences.edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }

    public void savePref(String pref, String value) {
        sharedPreferences.edit().putString(pref, value).apply();
    }

    public void savePref(String pref, int value) {
        sharedPreferences.edit().putInt(pref, value).apply();
    }

    /**
     * The boxed Long is unboxed for putLong, so a null value throws NullPointerException.
     */
    public void savePref(String pref, Long value) {
        sharedPreferences.edit().putLong(pref, value).apply();
    }

    public void savePref(String pref, boolean value) {
        sharedPreferences.edit().putBoolean(pref, value).apply();
    }

    public void savePref(String pref, Set<String> value) {
        sharedPreferences.edit().putStringSet(pref, value).apply();
    }

    public String getPref(String pref, String defaut) {
        return sharedPreferences.getString(pref, defaut);
    }

    public int getPref(String pref, int defaut) {
        return sharedPreferences.getInt(pref, defaut);
    }

    /**
     * A null default is unboxed for getLong and throws NullPointerException even if the key
     * exists.
     */
    public Long getPref(String pref, Long defaut) {
        return sharedPreferences.getLong(pref, defaut);
    }

    public boolean getPref(String pref, boolean defaut) {
        return sharedPreferences.getBoolean(pref, defaut);
    }

    /**
     * Android does not allow changing the returned set; copy it before editing and save the copy.
     */
    public Set<String> getPref(String pref, Set<String> defaut) {
        return sharedPreferences.getStringSet(pref, defaut);
    }
}
