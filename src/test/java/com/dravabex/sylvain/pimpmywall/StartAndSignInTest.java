/*
 * Drives the app's start-up flow through Robolectric. Each step launches an activity with setup(),
 * polls with waitUntil until the expected effect shows, then launches the recorded next intent
 * itself through next. Robolectric only records started activities, so the test has to run them.
 * Before every test, freshProcess pauses the Choreographer and nulls the static singletons, so one
 * test's state can't reach the next. The OfflineToken shadow makes FirebaseUser.getIdToken fail
 * whenever its static flag is set, and WallpaperServicesTest reuses it. Permission answers,
 * backend stops and restarts, and sign-in results are all fed in by the test, in the order the app
 * waits for them.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.activity.TutorialActivity;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.RequestManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.signin.SignInUpActivity;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.firebase.ui.auth.StandInSignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

/** The splash routes, sign-in / sign-up with a user name, the tutorial. */
public class StartAndSignInTest extends AppTestSupport {

    /**
     * JUnit builds a new test instance for each test method, so this field holds the application
     * of the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test is a fresh app start: the process-wide singletons of an earlier test go. Frames
     * come as the clock moves, as on a device (an endless progress animation would otherwise run
     * the looper's idle forever, each frame moving the clock on).
     */
    @Before
    public void fresh() throws Exception {
        freshProcess();
    }

    /**
     * Robolectric's ShadowChoreographer.setPaused(true) makes frames wait on the clock. Then each
     * of UserProvider, PreferencesManager and RequestManager has its singleton field set to null.
     */
    static void freshProcess() throws Exception {
        ShadowChoreographer.setPaused(true);
        for (Class<?> type : new Class<?>[]{UserProvider.class, PreferencesManager.class, RequestManager.class}) {
            // Both field names are tried on every class. A missing name throws
            // NoSuchFieldException, which is ignored, so a class that declares only one of them is
            // still reset.
            for (String name : new String[]{"instance", "mInstance"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    // The null target works because the field is static. The null value drops the
                    // earlier test's instance.
                    field.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
    }

    /** A device that can't fetch the sign-in token (offline) once the test says so. */
    @Implements(value = FirebaseUser.class, isInAndroidSdk = false)
    public static class OfflineToken {
        /**
         * The flag is static because Robolectric creates the shadow, not the test, so the test
         * reaches it through the class. It keeps its value until some code sets it again.
         */
        static boolean offline;
        /**
         * The real FirebaseUser behind this shadow, which the online branch calls through to.
         */
        @RealObject FirebaseUser user;

        @Implementation
        protected Task<GetTokenResult> getIdToken(boolean forceRefresh) {
            // When offline, this returns a Task that has already failed with an IOException, so
            // the caller's failure listeners fire. Otherwise Shadow.directlyOn runs the real
            // getIdToken body instead of this shadow, which avoids calling itself again.
            return offline ? Tasks.forException(new IOException("offline"))
                    : Shadow.directlyOn(user, FirebaseUser.class, "getIdToken", ClassParameter.from(boolean.class, forceRefresh));
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in that order, so the returned
     * activity is resumed and its views are attached.
     */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The wait uses peek so nothing is consumed while polling. getNextStartedActivity then takes
     * the intent off the shadow's record, so a later wait sees only what is started after it.
     */
    static Intent waitForStarted(Activity from) {
        waitUntil("an activity started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the activity the given one starts, then the host starts it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = waitForStarted(from);
        // launch builds the expected class whatever the intent names, so this assertion is the
        // only check of where the app routed.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    /** A click once the view is drawn, as a user makes it. */
    static void click(View view) {
        // With frames paused, isLaidOut turns true only once the clock has moved far enough for a
        // layout pass. Clicking before that would act on a view the user could not yet see.
        waitUntil("view laid out", view::isLaidOut);
        // performClick returns false when no click listener ran, so a button wired to nothing
        // fails here.
        assertTrue(view.performClick());
        // Runs the work the click posted to the main looper, so the caller can check its effects
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. contentEquals
     * compares against any CharSequence, including spanned text. It returns null when nothing
     * matches, and callers poll on that until a snackbar or its action appears.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private SplashScreenActivity splash() {
        // Uses the package manager's launcher intent, which carries MAIN and LAUNCHER, so the
        // splash starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(SplashScreenActivity.class, launch);
    }

    private AlertDialog permissionDialog(FragmentActivity splash) {
        // The explanation is a DialogFragment tagged SimpleDialogFragment. It may be added after
        // setup returns, hence the wait. The cast below assumes its dialog is an appcompat
        // AlertDialog.
        waitUntil("permission dialog", () -> splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        return (AlertDialog) ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment")).getDialog();
    }

    /** OK on the explanation; the host shows the system request, answered with these results. */
    private void answerPermissions(SplashScreenActivity splash, int read, int write) {
        click(permissionDialog(splash).getButton(AlertDialog.BUTTON_POSITIVE));
        // The request is recorded on the shadow only after the posted work from the OK click has
        // run.
        waitUntil("permission request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The results array below is matched by index, so read must be at index 0 and write at
        // index 1.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        // Granting on the application makes later permission checks agree with the results handed
        // over. A denied permission is simply left ungranted.
        if (read == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions[0]);
        if (write == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions[1]);
        // Robolectric does not answer the system request, so the callback is called by hand with
        // the recorded request code.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{read, write});
    }

    @Test
    public void newUserGrantingPermissionsIsRoutedToSignIn() {
        SplashScreenActivity splash = splash();
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        next(splash, SignInUpActivity.class);
        // Once it has routed, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelOrRefusalClosesTheAppAndOnePermissionIsEnough() {
        SplashScreenActivity cancelled = splash();
        // The negative button on the explanation closes the app without asking the system at all,
        // so no permission request is recorded.
        click(permissionDialog(cancelled).getButton(AlertDialog.BUTTON_NEGATIVE));
        waitUntil("app closed", cancelled::isFinishing);
        assertNull(shadowOf(cancelled).getLastRequestedPermission());

        SplashScreenActivity refused = splash();
        // Both permissions are denied, so the splash finishes.
        answerPermissions(refused, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.isFinishing());
        // The host's permission screen is the last thing started: no routing after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(refused).getNextStartedActivity().getAction());

        SplashScreenActivity writeOnly = splash();
        // Read is denied but write is granted, and the splash still routes on to sign-in.
        answerPermissions(writeOnly, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        next(writeOnly, SignInUpActivity.class);
    }

    @Test
    public void signedInUsersAreRoutedAndABackendErrorOffersRetry() throws Exception {
        // The user granted both permissions on an earlier start: no dialog this time.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This user is signed in to Firebase but has no user name on the backend.
        FirebaseAuth.getInstance().signIn("new@example.com");
        next(splash(), SignInUpActivity.class); // no user name yet: the user-name form

        createUser("ann@example.com", "Ann");
        FirebaseAuth.getInstance().signIn("ann@example.com");
        // With the backend down, the splash's user lookup fails. It shows the error snackbar and
        // starts no activity.
        backend.stop();
        SplashScreenActivity splash = splash();
        View content = splash.findViewById(android.R.id.content);
        waitUntil("error snackbar", () -> findText(content, app.getString(R.string.error_failed_to_reach_server)) != null);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Ann is created again on the restarted server before Retry repeats the lookup.
        backend = BackendServer.start(PORT);
        createUser("ann@example.com", "Ann");
        // content still belongs to the same splash, whose snackbar now offers Retry.
        click(findText(content, app.getString(R.string.retry)));
        Intent home = waitForStarted(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // No Play services on this host: Google's error dialog shows and push registration waits.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startsFromOutsideAnActivityAndTheSplashLetsGoOfItsReceiver() throws Exception {
        // A context outside any task (a service, the application) must ask for a new one.
        HomeActivity.startActivity(app, false);
        SplashScreenActivity.startActivityClearTask(app);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) field.get(LocalBroadcastManager.getInstance(app));
        int before = receivers.size();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(before + 1, receivers.size());
        splash.destroy();
        assertEquals(before, receivers.size());
    }

    /**
     * instrumentedPackages lets Robolectric apply OfflineToken to FirebaseUser, a class outside
     * the Android SDK.
     */
    @Test
    @Config(instrumentedPackages = "com.google.firebase.auth", shadows = OfflineToken.class)
    public void tokenFetchFailureShowsTheError() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signIn("ann@example.com");
        // The flag is set before the splash exists, so its very first token fetch fails.
        OfflineToken.offline = true;
        View content = splash().findViewById(android.R.id.content);
        waitUntil("error snackbar", () -> findText(content, app.getString(R.string.error_failed_to_reach_server)) != null);
    }

    /** Opens the sign-in stand-in's screen from SignInUpActivity and signs that e-mail in. */
    private SignInUpActivity signIn(String email) {
        SignInUpActivity signInUp = launch(SignInUpActivity.class, new Intent(app, SignInUpActivity.class));
        // SignInUpActivity starts the StandInSignInActivity screen by itself at launch. The
        // request intent is kept so the result can be matched to it later.
        Intent request = waitForStarted(signInUp);
        assertEquals(StandInSignInActivity.class.getName(), request.getComponent().getClassName());
        StandInSignInActivity screen = launch(StandInSignInActivity.class, request);
        ((EditText) screen.findViewById(StandInSignInActivity.EMAIL_ID)).setText(email);
        screen.findViewById(StandInSignInActivity.SIGN_IN_ID).performClick();
        assertTrue(screen.isFinishing());
        // receiveResult pairs the request intent with the request code SignInUpActivity used. It
        // then delivers onActivityResult with the screen's result code and no data.
        shadowOf(signInUp).receiveResult(request, shadowOf(screen).getResultCode(), null);
        return signInUp;
    }

    @Test
    public void newAccountPicksAFreeUserNameThenSeesTheTutorial() throws Exception {
        // The name Bob is taken first, so the lower-case "bob" tried below collides with it. The
        // check therefore ignores case.
        createUser("bob@example.com", "Bob");
        SignInUpActivity signInUp = signIn("carol@example.com");
        View form = signInUp.findViewById(R.id.sign_in_up_content_view);
        waitUntil("user-name form", () -> form.getVisibility() == View.VISIBLE);
        // While the form shows, the loading view is gone.
        assertEquals(View.GONE, signInUp.findViewById(R.id.sign_in_up_loading_view).getVisibility());

        TextView name = signInUp.findViewById(R.id.sign_up_username_edittext);
        name.setText("bob");
        click(signInUp.findViewById(R.id.sign_in_up_send_fab));
        View content = signInUp.findViewById(android.R.id.content);
        waitUntil("name taken", () -> findText(content, app.getString(R.string.error_user_already_exist)) != null);
        // A refused name starts nothing, and the user stays on the form.
        assertNull(shadowOf(signInUp).peekNextStartedActivity());

        name.setText("Carol");
        click(signInUp.findViewById(R.id.sign_in_up_send_fab));
        Intent tutorial = waitForStarted(signInUp);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(tutorial.getBooleanExtra("EXTRA_FROM_DRAWER", true));
        assertTrue(signInUp.isFinishing());
        // The user is read back from the backend to prove the name was stored exactly as typed,
        // capital letter included.
        assertEquals("Carol", call("GET", "/_ah/api/users/v1/user/", "carol@example.com", null)
                .get("data").get("userName").asText());
    }

    @Test
    public void cancelledSignInClosesTheScreen() {
        SignInUpActivity signInUp = launch(SignInUpActivity.class, new Intent(app, SignInUpActivity.class));
        Intent request = waitForStarted(signInUp);
        // Cancelling the sign-in screen finishes SignInUpActivity and leaves no user signed in.
        shadowOf(signInUp).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(signInUp.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void tutorialStartButtonOnLastPageGoesToSplashOrBackToTheDrawer() {
        // A plain Activity serves only as the context whose shadow records the tutorial's intent.
        Activity context = Robolectric.buildActivity(Activity.class).create().get();
        TutorialActivity.startActivity(context, false);
        TutorialActivity first = launch(TutorialActivity.class, shadowOf(context).getNextStartedActivity());
        ViewPager pager = first.findViewById(R.id.view_pager);
        View start = first.findViewById(R.id.start_button);
        // There are four pages, and the start button becomes clickable only on the last one, index
        // 3.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertFalse(start.isClickable());
        pager.setCurrentItem(3);
        assertTrue(start.isClickable());
        start.performClick();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Started normally, the tutorial hands over to the splash and finishes.
        assertTrue(first.isFinishing());

        TutorialActivity.startActivity(context, true);
        TutorialActivity fromDrawer = launch(TutorialActivity.class, shadowOf(context).getNextStartedActivity());
        ((ViewPager) fromDrawer.findViewById(R.id.view_pager)).setCurrentItem(3);
        fromDrawer.findViewById(R.id.start_button).performClick();
        assertTrue(fromDrawer.isFinishing());
        // Started from the drawer, it only finishes and starts nothing, so the user is back on the
        // screen below it.
        assertNull(shadowOf(fromDrawer).getNextStartedActivity());
    }
}
