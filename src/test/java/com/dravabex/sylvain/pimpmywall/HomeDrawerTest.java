/*
 * Tests the home screen, its menu drawer, the contact screen and logout against the local backend.
 * Each test starts from StartAndSignInTest's fresh-process reset, builds accounts and friendships
 * with raw backend calls, signs in, and reaches HomeActivity by launching the splash screen
 * through home(). The WallpaperManager shadow returns the set bitmap as a drawable, so reading the
 * current wallpaper gives back the bitmap a test set. drawUntil draws the window on each poll so
 * the drawer can slide open and shut.
 */
package com.dravabex.sylvain.pimpmywall;

import static com.dravabex.sylvain.pimpmywall.StartAndSignInTest.click;
import static com.dravabex.sylvain.pimpmywall.StartAndSignInTest.findText;
import static com.dravabex.sylvain.pimpmywall.StartAndSignInTest.launch;
import static com.dravabex.sylvain.pimpmywall.StartAndSignInTest.next;
import static com.dravabex.sylvain.pimpmywall.StartAndSignInTest.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.lib.ContactActivity;
import com.dravabex.sylvain.pimpmywall.activity.EditUserActivity;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.activity.TutorialActivity;
import com.dravabex.sylvain.pimpmywall.adapter.FriendAdapater;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.settings.PimpPreferenceActivity;
import com.dravabex.sylvain.pimpmywall.signin.SignInUpActivity;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Home, the drawer and its items, the contact screen, logout. */
@Config(shadows = HomeDrawerTest.DeviceWallpaper.class)
public class HomeDrawerTest extends AppTestSupport {

    /** A device's WallpaperManager draws the wallpaper set; Robolectric's gives no drawable. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper extends ShadowWallpaperManager {
        /**
         * Returns the system-flag bitmap wrapped in a BitmapDrawable, or null while no wallpaper
         * has been set.
         */
        @Implementation
        protected Drawable getDrawable() {
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file where the tests find the wallpaper the app saved; decoding its pixel (0,0) shows
     * which color was kept.
     */
    private final File baseWallpaper = new File(Environment.getExternalStorageDirectory(), "PimpMyWall/base_wallpaper.png");

    @Before
    public void freshProcess() throws Exception {
        // Each test starts from the reset this shared helper performs, so state left by another
        // test does not carry over.
        StartAndSignInTest.freshProcess();
    }

    /** A start of the app by a signed-in user who granted the permissions on an earlier start. */
    private HomeActivity home() {
        // Permissions are granted before every launch, as for a user who already allowed them, so
        // the splash screen's route leads on to HomeActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return next(launch(SplashScreenActivity.class, launch), HomeActivity.class);
    }

    /** The wallpaper the device had before the app started. */
    private void setWallpaper(int color) throws Exception {
        // A 40x30 bitmap of one color, so any single pixel tells which wallpaper was saved.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        WallpaperManager.getInstance(app).setBitmap(bitmap);
    }

    private static boolean dialogShows(String text) {
        // Closed dialogs stay in the shadow's list of shown dialogs, so each one is checked for
        // still showing as well as for the text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock ahead by ms and runs whatever falls due, with no condition
        // to wait for; tests use it to give a delayed dialog time to appear before asserting that
        // it did not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void homeListsFriendsShowsTheLaunchMessageClearsNotificationsAndSavesTheWallpaper() throws Exception {
        createUser("me@example.com", "Me");
        createUser("amy@example.com", "Amy");
        createUser("ben@example.com", "Ben");
        makeFriends("me@example.com", "amy@example.com");
        // One friendship is requested by this user and the other by the friend, so the list has to
        // include friends from both directions.
        makeFriends("ben@example.com", "me@example.com");
        backend.setLaunchMessage("New wallpapers this week!");
        FirebaseAuth.getInstance().signIn("me@example.com");
        setWallpaper(Color.RED);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification posted before the start lets the test check that opening home clears it.
        notifications.notify(7, new NotificationCompat.Builder(app, "wallpapers").setSmallIcon(R.drawable.ic_notif_image).build());

        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.friends_recyclerview);
        // The names show only once the adapter has bound the rows, hence the wait before counting.
        waitUntil("friends listed", () -> findText(list, "Amy") != null && findText(list, "Ben") != null);
        assertEquals(2, list.getAdapter().getItemCount());
        int margin = app.getResources().getDimensionPixelOffset(R.dimen.friend_item_margin);
        // Example: each row is as wide as the list minus the item margin on both sides.
        assertEquals(list.getWidth() - 2 * margin, list.getChildAt(0).getWidth());
        assertEquals(View.GONE, home.findViewById(R.id.no_friend_view).getVisibility());
        waitUntil("launch message", () -> findText(home.getWindow().getDecorView(), "New wallpapers this week!") != null);
        assertEquals(0, shadowOf(notifications).size());
        // The red bitmap set before the start was saved to the file, so its first pixel is red.
        assertEquals(Color.RED, BitmapFactory.decodeFile(baseWallpaper.getPath()).getPixel(0, 0));
    }

    /**
     * The launch count drives the dialogs: the first launch shows the welcome dialog, the second
     * shows none, the third shows the rate dialog, and after rating the next two launches show
     * none.
     */
    @Test
    public void welcomeDialogOnlyFirstWallpaperKeptAndRateDialogAtTheThirdLaunchUntilRated() throws Exception {
        createUser("solo@example.com", "Solo");
        FirebaseAuth.getInstance().signIn("solo@example.com");
        setWallpaper(Color.RED);
        String welcome = app.getString(R.string.first_time_dialog_title);
        String rate = app.getString(R.string.ard_title);

        HomeActivity first = home();
        // This account has no friends, so the empty-state view shows.
        assertEquals(View.VISIBLE, first.findViewById(R.id.no_friend_view).getVisibility());
        waitUntil("welcome dialog", () -> dialogShows(welcome));
        assertFalse(dialogShows(rate));
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.ok)));
        waitUntil("welcome dialog closed", () -> !dialogShows(welcome));

        // A new device wallpaper is set before the second launch; the file still holds red
        // afterwards, so only the wallpaper found on the first launch is kept.
        setWallpaper(Color.BLUE);
        home();
        // One second on the looper clock gives any delayed dialog a chance to show before its
        // absence is asserted.
        idle(1000);
        assertFalse(dialogShows(welcome));
        assertFalse(dialogShows(rate));
        assertEquals(Color.RED, BitmapFactory.decodeFile(baseWallpaper.getPath()).getPixel(0, 0));

        HomeActivity third = home();
        waitUntil("rate dialog", () -> dialogShows(rate));
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.ard_rate)));
        // Rating starts an activity on a market URI.
        assertEquals("market", waitForStarted(third).getData().getScheme());
        home();
        home();
        idle(1000);
        assertFalse(dialogShows(rate));
    }

    @Test
    public void recentFriendsRowNeedsThreeRecentAndTenFriends() throws Exception {
        createUser("me@example.com", "Me");
        String[] ids = new String[10];
        for (int i = 0; i < 10; i++) {
            ids[i] = createUser("f" + i + "@example.com", "Friend" + i);
            // The tenth account is created but not befriended yet, so the first home lists nine
            // friends.
            if (i < 9) makeFriends("me@example.com", "f" + i + "@example.com");
        }
        FirebaseAuth.getInstance().signIn("me@example.com");
        // Wallpapers sent to three friends earlier made them recent.
        for (int i = 0; i < 3; i++) UserProvider.getInstance().addRecentUser(ids[i], app);

        RecyclerView.Adapter<?> nine = ((RecyclerView) home().findViewById(R.id.friends_recyclerview)).getAdapter();
        assertEquals(9, nine.getItemCount());

        makeFriends("me@example.com", "f9@example.com");
        RecyclerView.Adapter<?> ten = ((RecyclerView) home().findViewById(R.id.friends_recyclerview)).getAdapter();
        assertEquals(11, ten.getItemCount());
        assertEquals(FriendAdapater.TYPE_RECENT_USERS, ten.getItemViewType(0));

        // The recent list is kept in preferences as a JSON array of ids, so saving two ids
        // replaces the three added above.
        PreferencesManager.getInstance(app).savePref(PreferencesManager.PREF_RECENT_USERS_LIST,
                new Gson().toJson(Arrays.asList(ids[0], ids[1])));
        RecyclerView.Adapter<?> twoRecent = ((RecyclerView) home().findViewById(R.id.friends_recyclerview)).getAdapter();
        assertEquals(10, twoRecent.getItemCount());
        assertEquals(FriendAdapater.TYPE_FRIEND, twoRecent.getItemViewType(0));
    }

    /** Robolectric draws no frames; a device does, and a drawer slides as it is drawn. */
    private static void drawUntil(String what, View screen, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each poll draws the whole window into a throwaway bitmap of its size, which lets the
            // drawer's animation advance, and then checks the condition.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return condition.getAsBoolean();
        });
    }

    /** Opens the menu drawer, picks the item, and returns what was started once it closed. */
    private Intent pick(HomeActivity home, int item, boolean service) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View screen = home.getWindow().getDecorView();
        // The window must be laid out first, because createBitmap in drawUntil rejects a zero
        // width or height.
        waitUntil("screen laid out", screen::isLaidOut);
        drawer.openDrawer(GravityCompat.START);
        drawUntil("drawer open", screen, () -> drawer.isDrawerOpen(GravityCompat.START));
        click(home.findViewById(item));
        // Nothing starts on the click itself; the item's action has to wait until the drawer has
        // closed.
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertNull(shadowOf(home).peekNextStartedService());
        // isDrawerVisible stays true while the drawer is still sliding, so both checks together
        // mean it is fully shut.
        drawUntil("drawer closed", screen, () -> !drawer.isDrawerOpen(GravityCompat.START) && !drawer.isDrawerVisible(GravityCompat.START));
        // Activity items return the started activity from waitForStarted; the restore item starts
        // a service, which is read from the service queue instead.
        if (!service) return waitForStarted(home);
        waitUntil("service started", () -> shadowOf(home).peekNextStartedService() != null);
        return shadowOf(home).getNextStartedService();
    }

    @Test
    public void drawerShowsTheUserAndRunsEachItemOnceClosed() throws Exception {
        createUser("me@example.com", "Me");
        // The profile image points at a 400-wide image served by the backend, which the drawer
        // header must load.
        call("POST", "/_ah/api/users/v1/edit-user/", "me@example.com", "{\"imageUrl\":\"" + backend.baseUrl() + "/images/blue-ocean.png\"}");
        FirebaseAuth.getInstance().signIn("me@example.com");
        HomeActivity home = home();
        View menu = home.findViewById(R.id.container_drawer);
        assertEquals("Me", ((TextView) menu.findViewById(R.id.user_name_textview)).getText().toString());
        // The header shows the app version, 1.0, through the drawer_version format.
        assertEquals(app.getString(R.string.drawer_version, "1.0"), ((TextView) menu.findViewById(R.id.version_textview)).getText().toString());
        ImageView image = menu.findViewById(R.id.user_imageview);
        waitUntil("user image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);

        // Each pick opens and closes the drawer again, so the items are tested one at a time from
        // a closed drawer.
        assertEquals(EditUserActivity.class.getName(), pick(home, R.id.edit_user_imagebutton, false).getComponent().getClassName());
        assertEquals(RestoreWallpaperService.class.getName(), pick(home, R.id.restore_wall_layout, true).getComponent().getClassName());
        Intent share = pick(home, R.id.share_layout, false);
        // Share wraps a plain-text send of a store link in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
        Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.faq_url)));
        Intent contact = pick(home, R.id.suggestion_layout, false);
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(app.getString(R.string.drawer_item_suggestions), contact.getStringExtra("EXTRA_TILE"));
        assertEquals("support@mail.example", contact.getStringExtra("EXTRA_EMAIL_ADDRESS"));
        assertEquals(app.getString(R.string.email_from_app, "1.0"), contact.getStringExtra("EXTRA_EMAIL_OBJECT"));
        // filterEquals compares action, data, type, package, class and categories but not extras,
        // so the FAQ intent matches by its view action and URI.
        assertTrue(faq.filterEquals(contact.getParcelableExtra("EXTRA_FAQ_INTENT")));
        assertEquals(PimpPreferenceActivity.class.getName(), pick(home, R.id.settings_layout, false).getComponent().getClassName());
        Intent tutorial = pick(home, R.id.tutorial_layout, false);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("EXTRA_FROM_DRAWER", false));
        assertTrue(faq.filterEquals(pick(home, R.id.faq_layout, false)));

        home.findViewById(R.id.privacy_policy_textview).performClick();
        assertEquals(Uri.parse(app.getString(R.string.privacy_therms_url)), shadowOf(home).getNextStartedActivity().getData());

        TextView activation = menu.findViewById(R.id.activate_textview);
        home.findViewById(R.id.activate_layout).performClick();
        // The row and the switch both toggle the activation preference, and the label text follows
        // each change.
        assertFalse(PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_ACTIVATE, true));
        assertEquals(app.getString(R.string.drawer_deactivated), activation.getText().toString());
        home.findViewById(R.id.activate_switch).performClick();
        assertTrue(PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_ACTIVATE, false));
        assertEquals(app.getString(R.string.drawer_activated), activation.getText().toString());

        home.findViewById(R.id.activate_layout).performClick();
        // A new launch reads the saved preference back, so the label matches what was last chosen.
        HomeActivity off = home();
        assertEquals(app.getString(R.string.drawer_deactivated), ((TextView) off.findViewById(R.id.activate_textview)).getText().toString());
        off.findViewById(R.id.activate_layout).performClick();
        assertEquals(app.getString(R.string.drawer_activated), ((TextView) home().findViewById(R.id.activate_textview)).getText().toString());

        // Recreated from its saved state, Home still shows the user as refreshed when it resumes.
        Bundle state = new Bundle();
        // State saved from one home is given to a newly built one, as after a rotation.
        Robolectric.buildActivity(HomeActivity.class).setup().saveInstanceState(state);
        ActivityController<HomeActivity> rotated = Robolectric.buildActivity(HomeActivity.class).setup(state);
        // The name changes on the backend only after the rebuilt screen exists, so only the
        // refresh on resume can bring it into the header.
        call("POST", "/_ah/api/users/v1/edit-user/", "me@example.com", "{\"userName\":\"Maya\"}");
        UserProvider.getInstance().refreshUserData(app);
        waitUntil("user refreshed", () -> "Maya".equals(UserProvider.getInstance().getUser(app).getUserName()));
        rotated.pause().resume();
        assertEquals("Maya", ((TextView) rotated.get().findViewById(R.id.user_name_textview)).getText().toString());
    }

    @Test
    public void logoutSignsOutUnregistersThePushTokenClearsPreferencesAndShowsTheSplash() throws Exception {
        String id = createUser("me@example.com", "Me");
        FirebaseAuth.getInstance().signIn("me@example.com");
        HomeActivity home = home();
        // Push registration needs Play services, absent here: the test registers this install's
        // token as it would have.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        call("POST", "/_ah/api/registration/v1/register-user/", "me@example.com",
                "{\"regId\":\"" + token + "\",\"userId\":\"" + id + "\"}");
        // Exactly that one token is registered for the user before logout.
        assertEquals(Collections.singleton(token), backend.tokensOf(id));
        assertEquals(id, PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_USER_ID, ""));

        // Logout is also a drawer item, so pick waits for the drawer to close before the splash
        // intent appears.
        Intent splash = pick(home, R.id.logout_layout, false);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The unregister call reaches the backend through the looper, so the test waits for the
        // token set to empty.
        waitUntil("push token unregistered", () -> backend.tokensOf(id).isEmpty());
        assertEquals("", PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_USER_ID, ""));
        assertTrue(PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_FIRST_TIME, true));
        // With no one signed in, that same splash intent now routes to sign-in.
        next(launch(SplashScreenActivity.class, splash), SignInUpActivity.class);
    }

    @Test
    public void contactSendsAnEmailPastTwentyCharactersAndNeedsItsFourExtras() {
        Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/faq"));
        Intent intent = ContactActivity.getIntent(app, "Contact us", "support@mail.example", "Feedback", faq);
        ContactActivity contact = launch(ContactActivity.class, intent);
        assertEquals("Contact us", contact.getSupportActionBar().getTitle());
        TextView question = contact.findViewById(R.id.question_edittext);
        View send = contact.findViewById(R.id.send_button);
        // The threshold is more than 20 characters: 20 keeps the button disabled and 21 enables
        // it.
        assertFalse(send.isEnabled());
        question.setText("12345678901234567890");
        assertFalse(send.isEnabled());
        question.setText("123456789012345678901");
        assertTrue(send.isEnabled());

        click(contact.findViewById(R.id.faq_button));
        assertTrue(faq.filterEquals(shadowOf(contact).getNextStartedActivity()));
        click(send);
        // Sending opens a chooser around a mailto send-to intent that carries the subject and the
        // typed text, then finishes the screen.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("123456789012345678901", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contact.isFinishing());

        // Removing any one of the four extras makes create throw IllegalStateException, so none of
        // them is optional.
        for (String extra : new String[]{"EXTRA_TILE", "EXTRA_EMAIL_ADDRESS", "EXTRA_EMAIL_OBJECT", "EXTRA_FAQ_INTENT"}) {
            // The copy leaves the original intent whole, so each pass lacks only one extra.
            Intent missing = new Intent(intent);
            missing.removeExtra(extra);
            assertThrows(IllegalStateException.class, () -> Robolectric.buildActivity(ContactActivity.class, missing).create());
        }
    }
}
