/*
 * Helpers that read this app's version name and relaunch the app through its launcher intent.
 */
package com.dravabex.sylvain.pimpmywall.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class PackageUtils {

    private PackageUtils() {}

    /**
     * Returns the empty string when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void restartApp(@NonNull Context context) {
        // CLEAR_TOP removes activities above an existing launcher activity. NEW_TASK lets the
        // start work from a context that is not an activity.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mStartActivity);
    }
}
