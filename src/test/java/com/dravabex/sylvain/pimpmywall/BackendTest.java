/*
 * Checks the app's network layer against the local BackendServer. One test signs in through the
 * sign-in activity and follows the splash screen's routing of an account that has no user name.
 * The other sends requests through the app's DataManager and checks the status codes the backend
 * answers for a taken user name, a repeated friend request and a wallpaper sent to a non-friend.
 * The answer helper turns DataManager's callback into a return value by pumping the main looper
 * until either listener method fires.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.UserEnvelope;
import com.dravabex.sylvain.pimpmywall.signin.SignInUpActivity;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class BackendTest extends AppTestSupport {

    @Test
    public void newAccountFromSignInScreenIsRoutedToUserNameForm() {
        StandInSignInActivity signIn = Robolectric.buildActivity(StandInSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(StandInSignInActivity.EMAIL_ID)).setText("new@example.com");
        signIn.findViewById(StandInSignInActivity.SIGN_IN_ID).performClick();
        // RESULT_OK is the only sign that the sign-in went through; the splash screen built below
        // depends on that signed-in account.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // The host grants the storage permissions, as the user would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("routing", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignInUpActivity.class.getName(), next.getComponent().getClassName());
        UserEnvelope user = (UserEnvelope) answer(listener -> DataManager.getInstance().getUser(listener));
        assertEquals("new@example.com", user.getData().getEmail());
        // The backend already holds a user for the new e-mail, but its user name is still null.
        assertNull(user.getData().getUserName());
    }

    /** One rule of each endpoint group, through the app's own DataManager calls. */
    @Test
    public void backendRulesAnswerWithTheirStatus() throws Exception {
        // The other two accounts are made through raw HTTP calls, as their own devices would make
        // them; only the first one's id is kept, as the target of the friend request and the
        // wallpaper.
        String bobId = createUser("bob@example.com", "bob");
        createUser("carol@example.com", "carol");
        FirebaseAuth.getInstance().signIn("alice@example.com");
        // The token refresh and the idle both come before the first DataManager call, so any work
        // they post on the main looper is done by then.
        UserProvider.getInstance().refreshToken();
        shadowOf(Looper.getMainLooper()).idle();
        UserEnvelope alice = (UserEnvelope) answer(listener -> DataManager.getInstance().getUser(listener));

        // Users: a user name that another user has is refused (status 1).
        alice.getData().setUserName("carol");
        // A refusal still arrives through onResponse, as an envelope with status 1, so answer
        // returns it instead of throwing.
        EmptyEnvelope edit = (EmptyEnvelope) answer(listener -> DataManager.getInstance().sendEditUser(alice.getData(), listener));
        assertFalse(edit.isSuccess());
        assertEquals(1, edit.getStatus());

        // Friend requests: a second request to the same user is refused (status 6).
        String aliceId = alice.getData().getUserId();
        EmptyEnvelope first = (EmptyEnvelope) answer(listener -> DataManager.getInstance().sendFriendRequest(aliceId, bobId, listener));
        // The same request sent twice gives 200 and then 6, so the backend keeps the pending
        // request between calls.
        EmptyEnvelope again = (EmptyEnvelope) answer(listener -> DataManager.getInstance().sendFriendRequest(aliceId, bobId, listener));
        assertEquals(200, first.getStatus());
        assertEquals(6, again.getStatus());

        // Wallpapers: one sent to a user who is not yet a friend is refused (status 8), none kept.
        EmptyEnvelope wall = (EmptyEnvelope) answer(listener -> DataManager.getInstance().sendWallList(aliceId,
                Collections.singletonList(bobId), "hi", backend.baseUrl() + "/images/blue-ocean.png", listener));
        // The request above was only sent and never accepted, so the two accounts are not friends
        // and the send gets 8.
        assertEquals(8, wall.getStatus());
        assertEquals(0, countWallpaperPushes(bobId));
    }

    private long countWallpaperPushes(String userId) {
        return backend.pushesFor(userId).stream().filter(push -> "wallpaper".equals(push.get("type"))).count();
    }

    /**
     * Lets each test hand over one DataManager call as a lambda that takes the listener answer
     * supplies.
     */
    private interface Call {
        void run(DataManager.DataRequestListener listener);
    }

    /** The parsed answer of one DataManager call; fails on a transport error. */
    private static Object answer(Call call) {
        // Null means no answer yet; both callbacks store a non-null value, so the wait ends on
        // either one.
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new DataManager.DataRequestListener() {
            @Override
            public void onError(String errorMessage) {
                // An error is stored as an AssertionError so that one reference carries either
                // outcome; it is rethrown on the test thread below.
                result.set(new AssertionError(errorMessage));
            }

            @Override
            public void onResponse(Object response) {
                result.set(response);
            }
        });
        waitUntil("answer", () -> result.get() != null);
        if (result.get() instanceof AssertionError) throw (AssertionError) result.get();
        return result.get();
    }
}
