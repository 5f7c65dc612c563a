/*
 * Each level method writes to the Android log and, while SAVE_LOGS is set, also appends a
 * timestamped line to a text buffer stored as a preference. getSavedLog reads that buffer back.
 * Each save reads the stored text, appends the new line, trims the oldest characters and writes
 * the result back.
 */
package com.dravabex.sylvain.pimpmywall.utils;

import android.content.Context;
import android.util.Log;

import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String SAVED_LOGGER_PREF = "SAVED_LOGGER_PREF";
    /**
     * Character count at which bufferString starts dropping the oldest text.
     */
    private static final int BUFFER_MAX_SIZE = 10000;
    private static final boolean SAVE_LOGS = true;

    public static void d(String tag, String message, Context context) {
        Log.d(tag, message);
        saveLogIfEnabled(tag, message, context);
    }

    public static void i(String tag, String message, Context context) {
        Log.i(tag, message);
        saveLogIfEnabled(tag, message, context);
    }

    public static void w(String tag, String message, Context context) {
        Log.w(tag, message);
        saveLogIfEnabled(tag, message, context);
    }

    public static void e(String tag, String message, Context context) {
        Log.e(tag, message);
        saveLogIfEnabled(tag, message, context);
    }

    public static String getSavedLog(Context context) {
        return PreferencesManager.getInstance(context).getPref(SAVED_LOGGER_PREF, "");
    }

    private static void saveLogIfEnabled(String tag, String message, Context context) {

        if (!SAVE_LOGS) return;

        // Formatting it so it's easier to read.
        String logToSave = tag + "  [" +
                new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss:SS", Locale.getDefault()).format(new Date()) + "]  :  " +
                message;

        PreferencesManager.getInstance(context).savePref(SAVED_LOGGER_PREF,
                bufferString(logToSave, PreferencesManager.getInstance(context).getPref(SAVED_LOGGER_PREF, "")));
    }

    private static String bufferString(String logToAdd, String currentLog) {
        // Below the limit the entry is only appended, so the stored text can grow a little past
        // BUFFER_MAX_SIZE. On an empty buffer the result starts with a newline.
        if (currentLog.length() < BUFFER_MAX_SIZE) return currentLog + "\n" + logToAdd;

        // Example: 10050 stored characters and a 60-character entry give a start of 110, keeping
        // 9940 characters plus the newline and entry. The cut can fall in the middle of an older
        // line.
        return currentLog.substring(Math.min((currentLog.length() + logToAdd.length()) - BUFFER_MAX_SIZE, currentLog.length()), currentLog.length()) + "\n" + logToAdd;
    }
}
