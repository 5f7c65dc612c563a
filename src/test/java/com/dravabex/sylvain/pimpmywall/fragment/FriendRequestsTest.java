/*
 * Robolectric tests of the friend-request list in Home's right drawer, working against the local
 * test backend. Requests are created through backend calls, Home is opened through the splash
 * routing built by `homeIntent` (which `SearchUsersTest` and `DeleteFriendTest` also use), and the
 * list is then polled as rows are accepted or refused. Each pause and resume of the controller
 * makes Home fetch the requests again, so backend changes made between them show up in the list.
 * The second test checks that a failed load shows the error view and that its retry button loads
 * again.
 */
package com.dravabex.sylvain.pimpmywall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.AppTestSupport;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FriendRequestsTest extends AppTestSupport {

    /** The start as a signed-in user with a user name: splash, routing; the intent it opens Home with. */
    public static Intent homeIntent(String email) {
        // Both storage permissions are granted before the splash is built, as for a user who has
        // already allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signIn(email);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Waits until the splash has started some activity; the next lines take that intent and
        // assert that it targets Home.
        waitUntil("routing to Home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.right_container_drawer).findViewById(R.id.notification_recyclerview);
    }

    private static int iconOf(HomeActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The drawable resource the notification icon was created from, compared below with the
        // plain and the "present" icon resources.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_notification).getIcon()).getCreatedFromResId();
    }

    private static View row(RecyclerView list, int position) {
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean friends(String email, String otherId) throws Exception {
        return call("GET", "/_ah/api/users/v1/user/", email, null).get("data").get("friends").toString().contains(otherId);
    }

    @Test
    public void pendingRequestsAreAcceptedOrRefused() throws Exception {
        String me = createUser("me@example.com", "Mia");
        String bob = createUser("bob@example.com", "Bob");
        String ann = createUser("ann@example.com", "Ann");
        // A request template with `%s` for each sender's id; the receiver is always Mia.
        String body = "{\"senderId\":\"%s\",\"receiverId\":\"" + me + "\"}";
        call("POST", "/_ah/api/friendRequest/v1/send", "bob@example.com", String.format(body, bob));
        call("POST", "/_ah/api/friendRequest/v1/send", "ann@example.com", String.format(body, ann));

        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, homeIntent("me@example.com")).setup();
        HomeActivity home = controller.get();
        shadowOf(home).clickMenuItem(R.id.action_notification);
        RecyclerView list = list(home);
        // 3 rows: the header plus Bob's and Ann's requests.
        waitUntil("two requests under the header", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Friend requests", ((TextView) row(list, 0).findViewById(R.id.header_textview)).getText().toString());
        assertEquals("Bob wants to be your friend", ((TextView) row(list, 1).findViewById(R.id.user_name_textview)).getText().toString());

        // Accept Bob: friends on both sides, and the user's data reloaded shows him.
        row(list, 1).findViewById(R.id.accept_image_button).performClick();
        // Down to 2 rows: the header and Ann's request.
        waitUntil("Bob's request answered", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(friends("me@example.com", bob) && friends("bob@example.com", me));
        waitUntil("user data reloaded", () -> UserProvider.getInstance().getUser(home).getFriends().size() == 1);

        // Refuse Ann, the last one: no friendship, the empty view and the plain icon.
        assertEquals("Ann wants to be your friend", ((TextView) row(list, 1).findViewById(R.id.user_name_textview)).getText().toString());
        row(list, 1).findViewById(R.id.refuse_image_button).performClick();
        View empty = home.findViewById(R.id.no_notification_layout);
        waitUntil("empty view", () -> empty.getVisibility() == View.VISIBLE);
        // With the last request gone the header goes too, leaving 0 rows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, call("GET", "/_ah/api/friendRequest/v1/get/", "me@example.com", null).get("data").size());
        assertTrue(!friends("me@example.com", ann));

        // A new request is fetched on the next resume; the empty view gives way to it.
        String cid = createUser("cid@example.com", "Cid");
        call("POST", "/_ah/api/friendRequest/v1/send", "cid@example.com", String.format(body, cid));
        controller.pause().resume();
        // 2 rows: the header and Cid's request, fetched by the resume.
        waitUntil("Cid's request listed", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        // The icon switches while a request is pending and goes back once it is answered.
        assertEquals(R.drawable.ic_notifications_present_24dp, iconOf(home));
        row(list, 1).findViewById(R.id.refuse_image_button).performClick();
        waitUntil("toolbar icon back", () -> iconOf(home) == R.drawable.ic_notifications_white_24dp);

        // Answered on another device while listed: the next resume drops the row.
        call("POST", "/_ah/api/friendRequest/v1/send", "ann@example.com", String.format(body, ann));
        controller.pause().resume();
        waitUntil("Ann's request listed", () -> list.getAdapter().getItemCount() == 2);
        // The request is answered through the backend directly, with no tap on the screen.
        call("POST", "/_ah/api/friendRequest/v1/update", "me@example.com", "{\"senderId\":\"" + ann + "\",\"receiverId\":\"" + me + "\",\"status\":2}");
        controller.pause().resume();
        waitUntil("answered row dropped", () -> list.getAdapter().getItemCount() == 0);

        // Two quick accepts, the second tapped while the first one's reply waits: each removes its
        // own row; a tap on a row already gone does nothing.
        call("POST", "/_ah/api/friendRequest/v1/send", "ann@example.com", String.format(body, ann));
        call("POST", "/_ah/api/friendRequest/v1/send", "cid@example.com", String.format(body, cid));
        controller.pause().resume();
        waitUntil("two requests", () -> list.getAdapter().getItemCount() == 3);
        // Both row views are held before any tap, because positions shift once a row is removed.
        View annRow = row(list, 1), cidRow = row(list, 2);
        annRow.findViewById(R.id.accept_image_button).performClick();
        // Polls the backend for up to 100 × 20 ms, about 2 s, until Ann is Mia's friend, then
        // waits 300 ms more before tapping Cid's row.
        for (int i = 0; i < 100 && !friends("me@example.com", ann); i++) Thread.sleep(20);
        Thread.sleep(300);
        cidRow.findViewById(R.id.accept_image_button).performClick();
        waitUntil("both answered", () -> list.getAdapter().getItemCount() == 0);
        // This row has already been removed; the assertion that follows shows this tap changed
        // nothing.
        annRow.findViewById(R.id.refuse_image_button).performClick();
        assertTrue(friends("me@example.com", ann) && friends("me@example.com", cid));
    }

    @Test
    public void failedLoadShowsErrorViewWhoseRetryLoadsAgain() throws Exception {
        createUser("me@example.com", "Mia");
        Intent intent = homeIntent("me@example.com");
        // Stopped after the routing but before Home is built, so Home's own load fails.
        backend.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        View error = home.findViewById(R.id.error_layout);
        waitUntil("error view", () -> error.getVisibility() == View.VISIBLE);

        // The backend is back (a fresh one: the users are made again) with a request pending.
        backend = null;
        startBackend();
        String me = createUser("me@example.com", "Mia");
        String bob = createUser("bob@example.com", "Bob");
        call("POST", "/_ah/api/friendRequest/v1/send", "bob@example.com",
                "{\"senderId\":\"" + bob + "\",\"receiverId\":\"" + me + "\"}");
        home.findViewById(R.id.retry_button).performClick();
        // The error view hides as soon as retry is tapped, before the new load has finished.
        assertEquals(View.GONE, error.getVisibility());
        // 2 rows: the header and Bob's request.
        waitUntil("request listed", () -> list(home).getAdapter().getItemCount() == 2);
    }
}
