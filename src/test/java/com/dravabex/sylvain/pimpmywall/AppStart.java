/*
 * Walks a first launch end to end under Robolectric. The launcher intent is resolved through the
 * package manager, the permission dialog and the permission request are answered, and then two
 * further activity starts are followed. Every screen reached is printed as the visible text of its
 * view tree, so the only checks are the casts and the time limits of waitUntil.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (not part of the test suite): the host (Robolectric) starts the
 * Application and the launcher intent's activity with the backend stand-in running, then plays a
 * new user: OK on the permission dialog, the permissions granted, and prints each screen reached.
 */
public class AppStart extends AppTestSupport {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppCompatActivity splash = (AppCompatActivity) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // The dialog is found by its fragment tag, so this string has to match the tag the splash
        // screen shows it under; it appears only after looper work, hence the wait.
        waitUntil("permission dialog", () -> splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        Dialog dialog = ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment")).getDialog();
        print(splash, dialog);

        // The user presses OK; the host shows its permission request and the user grants both.
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Under Robolectric the request shows no system prompt: the shadow only records it, so the
        // test waits for that record and then plays the user's grant itself.
        waitUntil("permission request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Granting on the application covers later permission checks, while this callback tells
        // the activity the outcome; the results array has two entries, one per permission expected
        // in the request.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Activity screen = splash;
        for (int step = 0; step < 2; step++) {
            Activity from = screen;
            // The loop variable screen is reassigned on each pass, so the lambda captures this
            // per-pass copy instead.
            waitUntil("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(from).getNextStartedActivity();
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            print(screen, null);
        }
    }

    /**
     * Expects an explicit intent: the class is loaded from the component's class name and must
     * extend Activity.
     */
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity, Dialog dialog) {
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), text);
        if (dialog != null) {
            text.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        System.out.println(text);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view drops its whole subtree, so text inside gone or invisible containers is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint, as the user would see it; a view with neither text
            // nor hint prints nothing.
            CharSequence shown = textView.length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
