/*
 * Checks a cold start: the application is PMWApplication, the launcher intent resolves to
 * SplashScreenActivity, and that activity, once set up, shows the storage-permission explanation.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dravabex.sylvain.pimpmywall.application.PMWApplication;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestSupport {

    /** The host starts the Application, then the launcher intent's activity. */
    @Test
    public void launcherStartsSplashAskingForStoragePermissions() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PMWApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create through resume. The explanation fragment may be added after it
        // returns, hence the wait before looking it up by tag.
        AppCompatActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        waitUntil("permission dialog", () -> splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        // The fragment being present is not enough: its Dialog must actually be showing.
        assertTrue(dialog.getDialog().isShowing());
    }
}
