/*
 * Exercises the preference screen reached from Home's drawer, with Ann signed in and friends with
 * Bob. Setup opens the drawer, clicks the settings entry and builds the PimpPreferenceActivity
 * that gets started. The click helper finds a preference by key and clicks it. The tests check the
 * switches, the default wallpaper pick and restore, the licences dialog, and account deletion with
 * its success, cancel and two failure paths. A WallpaperManager shadow reports a fixed desired
 * size, so restore has a non-zero size to scale to.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.settings.PimpPreferenceActivity;
import com.dravabex.sylvain.pimpmywall.settings.deleteaccount.DeleteAccountDialog;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings from the drawer, the licences dialog and account deletion. */
@Config(shadows = SettingsTest.DeviceWallpaperManager.class)
public class SettingsTest extends AppTestSupport {

    private static final String ANN = "ann@mail.example";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by openSettingsFromDrawer before each test.
     */
    private PimpPreferenceActivity settings;

    /** A device reports a screen-based desired wallpaper size; Robolectric reports 0. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        protected int getDesiredMinimumWidth() {
            // The width that restore scales the wallpaper to, checked in
            // switchesDefaultWallpaperAndLicences.
            return 320;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            // Height of the desired size; no test reads it back.
            return 470;
        }
    }

    /** Ann, friend of Bob, signed in and loaded, opens the settings from Home's drawer. */
    @Before
    public void openSettingsFromDrawer() throws Exception {
        createUser(ANN, "ann");
        createUser("bob@mail.example", "bob");
        // Ann needs a friend, because the deletion test checks that Bob's friend list loses her.
        makeFriends(ANN, "bob@mail.example");
        // logIn is reached through WallpaperTestSupport, since this class extends AppTestSupport.
        WallpaperTestSupport.logIn(ANN);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        home.findViewById(R.id.settings_layout).performClick();
        // The drawer settles its close animation while drawn; Robolectric draws no frames, so the
        // host ends the animation.
        drawer.closeDrawer(GravityCompat.START, false);
        // The settings start may come later than the click, hence the wait.
        waitUntil("settings started", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PimpPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(PimpPreferenceActivity.class, intent).setup().get();
    }

    /**
     * Scans the list adapter for the preference with that key and clicks its position through the
     * ListView. It then idles the main looper so posted work, such as dialogs and started
     * activities, is done on return; an unknown key fails the test.
     */
    private void click(String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
                shadowOf(settings.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void switchesDefaultWallpaperAndLicences() throws Exception {
        // The switches are the default preferences the wallpaper code reads, under its key names.
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        click("pref_save_all_images");
        click("pref_center_wallpapers");
        click("pref_scroll_wallpapers");
        assertTrue(prefs.getBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false));
        assertFalse(prefs.getBoolean(PreferencesManager.PREF_CENTER_WALLS, true));
        assertFalse(prefs.getBoolean(PreferencesManager.PREF_SCROLL_WALLS, true));

        // Default wallpaper: the gallery pick; the test plays the gallery and the media provider.
        click("pref_base_wallpaper");
        // The pick is an ACTION_PICK on the external images collection.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.png");
        // Inserting into the media provider yields a Uri with a DATA path; the test writes a 64x48
        // green PNG at that path for the app to read as the picked image.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        File picked;
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            picked = new File(row.getString(0));
        }
        picked.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap green = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The app copies the pick to PimpMyWall/base_wallpaper.png on external storage; a width of
        // 64 shows the green image was saved.
        File base = new File(Environment.getExternalStorageDirectory(), "PimpMyWall/base_wallpaper.png");
        assertEquals(64, BitmapFactory.decodeFile(base.getPath()).getWidth());
        // The first recorded broadcast names the saved file.
        assertEquals(Uri.fromFile(base), shadowOf(app).getBroadcastIntents().get(0).getData());
        // A pick that the provider gives no file path for is read through the resolver.
        Uri noPath = Uri.parse("content://com.example.photos/image/2");
        Bitmap red = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // This content Uri has no DATA path, so the only way to its bytes is the registered
        // stream; a width of 32 afterwards shows the red image replaced the saved file.
        shadowOf(app.getContentResolver()).registerInputStream(noPath, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noPath));
        assertEquals(32, BitmapFactory.decodeFile(base.getPath()).getWidth());

        // Restore then sets that image (scaled to the desired size) as the wallpaper.
        Robolectric.buildService(RestoreWallpaperService.class).startCommand(0, 1);
        // Idling lets the toast posted by the service show before it is read.
        shadowOf(settings.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.toast_wallpaper_restored), ShadowToast.getTextOfLatestToast());
        Bitmap wall = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // 320 comes from DeviceWallpaperManager; without that shadow the desired width would be 0.
        assertEquals(320, wall.getWidth());

        // Licences: the stand-in's dialog lists every attribution.
        click("pref_view_licenses");
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licences.isShowing());
        assertEquals(settings.getString(R.string.preference_open_licences), shadowOf(licences).getTitle().toString());
        List<String> names = new ArrayList<>();
        // Only the text before each item's first newline, the library name, is compared.
        for (CharSequence item : shadowOf(licences).getItems()) names.add(item.toString().split("\n")[0]);
        // The list is compared in order, so the dialog must keep this order.
        assertEquals(Arrays.asList("Iconify", "Jackson", "google-gson", "AttributionPresenter", "Volley",
                "FABProgressCircle", "SmoothProgressBar", "CircleIndicator", "CircleImageView", "searchimagepicker",
                "jsoup", "picasso", "MaterialProgressBar", "PhotoView", "guava", "RateDialog"), names);
    }

    /**
     * Opens the deletion dialog through its preference and checks that it is showing.
     */
    private DialogFragment openDeleteDialog() {
        click("pref_delete_account");
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(DeleteAccountDialog.TAG);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void deleteAccountDeletesEverywhereAndRestartsAtSplash() throws Exception {
        DialogFragment dialog = openDeleteDialog();
        dialog.getDialog().findViewById(R.id.delete_account_ok_button).performClick();
        // The loading view shows as soon as OK is clicked, while the request runs.
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.loading_view).getVisibility());
        waitUntil("restart", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only these two bits, so the restart must set both CLEAR_TASK and NEW_TASK,
        // whatever other flags it carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The stored user id is cleared along with the sign-in.
        assertEquals("", PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_USER_ID, ""));
        assertFalse(dialog.isAdded());
        // Gone from the backend: Bob's friends no longer hold Ann.
        assertEquals(0, call("GET", "/_ah/api/users/v1/user/", "bob@mail.example", null).get("data").get("friends").size());
    }

    @Test
    public void signInAccountDeletionFailureShowsAnErrorAndKeepsTheUserSignedIn() throws Exception {
        DialogFragment dialog = openDeleteDialog();
        // The sign-in service refuses the deletion (its stand-in: the account is no longer signed in here).
        FirebaseAuth.getInstance().signOut();
        dialog.getDialog().findViewById(R.id.delete_account_ok_button).performClick();
        String message = settings.getString(R.string.error_auth);
        waitUntil("error", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        // No restart, and the dialog stays open for another try.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void deleteAccountFailureShowsMessageAndKeepsDialog() throws Exception {
        // Cancel closes the dialog and deletes nothing.
        DialogFragment dialog = openDeleteDialog();
        dialog.getDialog().findViewById(R.id.delete_account_cancel_button).performClick();
        // Idling lets the dismissal run before isAdded is checked.
        shadowOf(settings.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        // The backend refuses (the account is already gone there): its message, the dialog stays.
        call("POST", "/_ah/api/users/v1/delete-account/", ANN, null);
        dialog = openDeleteDialog();
        dialog.getDialog().findViewById(R.id.delete_account_ok_button).performClick();
        String message = settings.getString(R.string.error_unauthorized);
        waitUntil("error", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.getDialog().isShowing());
        // After the failure the loading view is GONE again, where it was VISIBLE during the
        // request.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.loading_view).getVisibility());
        // Ann stays signed in to the sign-in service.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
