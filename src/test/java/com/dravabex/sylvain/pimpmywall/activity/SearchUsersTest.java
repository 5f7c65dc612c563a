/*
 * Robolectric tests of the user search screen, run against the local test backend. Each test
 * builds its users and friendships with backend calls, drives the screen by typing into the search
 * field and tapping rows and the send button, and then checks both the views and the backend's
 * stored requests. `search` is the shared step: it waits for the list to be refilled after the
 * typing pause, so every assertion after it reads settled results. `usersAndFriend` gives both
 * tests the same three "ali" users.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.AppTestSupport;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.fragment.FriendRequestsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SearchUsersTest extends AppTestSupport {

    private static final String ME = "alice@example.com";

    /** Types the text, then waits for the search it starts after the pause to show its results. */
    private static RecyclerView search(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.users_recyclerview);
        // An array, so the anonymous observer can set the flag from inside its callback.
        boolean[] shown = {false};
        // Registered before the text is set, so a change fired by this search cannot be missed.
        // Each call adds its own observer with its own flag, so a later search waits only for
        // changes made after it started.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        });
        ((EditText) activity.findViewById(R.id.search_edittext)).setText(text);
        // Advances the main looper's clock by 900 ms and runs the posts due in that time. The
        // assertion after it checks that the search has not yet started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("no search before the pause", View.INVISIBLE, activity.findViewById(R.id.search_progressbar).getVisibility());
        waitUntil("results of " + text, () -> shown[0]);
        return list;
    }

    /**
     * Waits only and does not scroll, unlike the shared `row`, so the position must already be
     * among the laid-out rows.
     */
    private static View row(RecyclerView list, int position) {
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * False until a snackbar exists, because its text view is not in the hierarchy before then.
     */
    private static boolean snackbarSays(Activity activity, String text) {
        TextView view = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return view != null && text.equals(view.getText().toString());
    }

    /** Alice (the user), Alicia (her friend) and Alina start with "ali". */
    private String usersAndFriend() throws Exception {
        createUser(ME, "Alice");
        createUser("alicia@example.com", "Alicia");
        makeFriends(ME, "alicia@example.com");
        // Returns the id `createUser` gives for Alina; `searchRulesAndSendErrors` uses it as the
        // receiver of a request.
        return createUser("alina@example.com", "Alina");
    }

    @Test
    public void homeAddButtonFindsAUserAndSendsAFriendRequest() throws Exception {
        usersAndFriend();
        createUser("alix@example.com", "Alix");
        // `homeIntent` signs Alice in and runs the splash routing, so Home starts as a signed-in
        // user would see it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, FriendRequestsTest.homeIntent(ME)).setup().get();
        home.findViewById(R.id.add_user_button).performClick();
        SearchUsersActivity activity = Robolectric.buildActivity(SearchUsersActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // The user and her friend are left out; one row at a time is selected.
        RecyclerView list = search(activity, "ali");
        // Of the four "ali" users, Alice is the user herself and Alicia is her friend, so only
        // Alina and Alix are listed, in that order.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alina", ((TextView) row(list, 0).findViewById(R.id.user_name_textview)).getText().toString());
        assertEquals("Alix", ((TextView) row(list, 1).findViewById(R.id.user_name_textview)).getText().toString());
        row(list, 0).performClick();
        row(list, 1).performClick();
        // Tapping Alix after Alina moves the selection to her. The check mark is polled because it
        // may update after the click returns.
        waitUntil("Alix selected", () -> row(list, 1).findViewById(R.id.checked_imageview).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.checked_imageview).getVisibility());

        activity.findViewById(R.id.send_button).performClick();
        waitUntil("screen closed", activity::isFinishing);
        assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Alice", call("GET", "/_ah/api/friendRequest/v1/get/", "alix@example.com", null)
                .get("data").get(0).get("senderUserName").asText());
        // The request reached Alix, the only selected user, and not Alina.
        assertEquals(0, call("GET", "/_ah/api/friendRequest/v1/get/", "alina@example.com", null).get("data").size());
    }

    @Test
    public void searchRulesAndSendErrors() throws Exception {
        String alina = usersAndFriend();
        String me = call("GET", "/_ah/api/users/v1/user/", ME, null).get("data").get("userId").asText();
        // A request from Alice to Alina is pending before the screen opens, so sending her another
        // one later is refused.
        call("POST", "/_ah/api/friendRequest/v1/send", ME, "{\"senderId\":\"" + me + "\",\"receiverId\":\"" + alina + "\"}");
        // Called for its effects alone: permissions granted, Alice signed in and the splash
        // routing run. The intent it returns is not used.
        FriendRequestsTest.homeIntent(ME);
        SearchUsersActivity activity = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        View progress = activity.findViewById(R.id.search_progressbar);

        // Two characters: no search at all.
        ((EditText) activity.findViewById(R.id.search_edittext)).setText("al");
        // Idles 1500 ms, longer than the 900 ms pause `search` allows, yet the progress bar stays
        // hidden and the splash still shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_splash_layout).getVisibility());

        // Only the user and her friend match: nothing remains, "no user" shows.
        View noUser = activity.findViewById(R.id.no_user_textview);
        // "alic" matches only Alice and Alicia, and both are left out.
        assertEquals(0, search(activity, "alic").getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noUser.getVisibility());

        // No row is selected, so send shows a snackbar instead of calling the backend.
        activity.findViewById(R.id.send_button).performClick();
        waitUntil("no user selected", () -> snackbarSays(activity, "Select a user first."));

        // Alina was already asked: the backend refuses, the screen stays.
        RecyclerView list = search(activity, "alin");
        assertEquals(View.INVISIBLE, noUser.getVisibility());
        row(list, 0).performClick();
        activity.findViewById(R.id.send_button).performClick();
        waitUntil("refusal shown", () -> snackbarSays(activity, "The friend request could not be sent."));
        assertFalse(activity.isFinishing());

        // A space is part of the name searched.
        createUser("alib@example.com", "Ali Baba");
        // "ali b" matches "Ali Baba" only; without the space it would also match Alina and Alix.
        assertEquals(1, search(activity, "ali b").getAdapter().getItemCount());
    }
}
