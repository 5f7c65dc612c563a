package com.dravabex.sylvain.AppRateDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rate dialog shown after some launches. with() sets up the dialog; each showDialogIfNeeded call
 * counts one launch. The dialog shows at launch firstShow, then again after showInterval more
 * launches, each following interval being the previous one times the multiplier. It offers to
 * rate the app on the store, to be asked later, and one button per bad-rate entry.
 * Once Rate was pressed it shows no more. The launch count, the next launch to show at and
 * whether Rate was pressed are kept in SharedPreferences.
 */
public class AppRate {

    private static final String PREFS_NAME = "app_rate_dialog";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_NEXT_SHOW = "next_show";
    private static final String PREF_INTERVAL = "interval";
    private static final String PREF_RATED = "rated";

    private static final String MARKET_URL = "market://details?id=";
    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Settings of the last with() call, used by showDialogIfNeeded.
     */
    private static AppRate instance;

    private int firstShow = 1;
    private int showInterval = 1;
    private float intervalMultiplier = 1.0F;
    private String appPackage;
    private final List<String> badRateLabels = new ArrayList<>();
    private final List<Intent> badRateIntents = new ArrayList<>();

    private AppRate() {
    }

    /**
     * Starts new settings, replacing those of any earlier call. The package rated defaults to the
     * activity's.
     */
    public static AppRate with(Activity activity) {
        instance = new AppRate();
        instance.appPackage = activity.getPackageName();
        return instance;
    }

    public AppRate setFirstShow(int firstShow) {
        this.firstShow = firstShow;
        return this;
    }

    public AppRate setShowInterval(int showInterval) {
        this.showInterval = showInterval;
        return this;
    }

    public AppRate setIntervalMultiplier(float intervalMultiplier) {
        this.intervalMultiplier = intervalMultiplier;
        return this;
    }

    public AppRate setAppPackage(String appPackage) {
        this.appPackage = appPackage;
        return this;
    }

    /**
     * Adds a button to the dialog that starts the given intent, e.g. a suggestion form.
     */
    public AppRate addBadRateButton(String label, Intent intent) {
        badRateLabels.add(label);
        badRateIntents.add(intent);
        return this;
    }

    /**
     * Counts one launch and shows the dialog when this launch is due. Does nothing before with().
     */
    public static void showDialogIfNeeded(Activity activity) {
        if (instance == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_RATED, false)) {
            return;
        }
        int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        int nextShow = prefs.getInt(PREF_NEXT_SHOW, instance.firstShow);
        float interval = prefs.getFloat(PREF_INTERVAL, instance.showInterval);

        SharedPreferences.Editor editor = prefs.edit().putInt(PREF_LAUNCH_COUNT, launchCount);
        if (launchCount >= nextShow) {
            // For example firstShow 3, interval 2, multiplier 2: shown at launches 3, 5, 9, 17...
            editor.putInt(PREF_NEXT_SHOW, launchCount + Math.max(1, Math.round(interval)));
            editor.putFloat(PREF_INTERVAL, interval * instance.intervalMultiplier);
            instance.showDialog(activity);
        }
        editor.apply();
    }

    private void showDialog(final Activity activity) {
        // The bad-rate entries are buttons under the message, since an AlertDialog has only three
        // buttons of its own.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        TextView messageView = new TextView(activity);
        messageView.setText(R.string.ard_message);
        layout.addView(messageView);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ard_title)
                .setView(layout)
                .setPositiveButton(R.string.ard_rate, (d, which) -> openStore(activity))
                .setNegativeButton(R.string.ard_later, null)
                .create();

        for (int i = 0; i < badRateLabels.size(); i++) {
            final Intent intent = badRateIntents.get(i);
            Button button = new Button(activity);
            button.setText(badRateLabels.get(i));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                activity.startActivity(intent);
            });
            layout.addView(button);
        }
        dialog.show();
    }

    /**
     * Remembers that Rate was pressed, then opens the store app on the package page, or the store
     * web page when no store app is there.
     */
    private void openStore(Activity activity) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_RATED, true).apply();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + appPackage)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL + appPackage)));
        }
    }
}
