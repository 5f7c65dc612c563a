/*
 * Robolectric tests for removing a friend from Home's friend list through a row's popup menu and a
 * confirm dialog, checked on screen and on the backend. `openHome` must run first: it creates the
 * users and friendships, runs the splash routing, records recent users and builds Home, and it
 * sets the `home` and `list` fields that `askToDelete` and `nameAt` read. `askToDelete` returns
 * the dialog so each test can choose cancel or OK, or stop the backend before answering.
 */
package com.dravabex.sylvain.pimpmywall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.AppTestSupport;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.dialog.SimpleDialogFragment;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DeleteFriendTest extends AppTestSupport {

    private static final String ME = "me@example.com";

    private HomeActivity home;
    private RecyclerView list;

    /** Mia with these friends on Home, the first ones her recent users. */
    private void openHome(int recents, String... friends) throws Exception {
        createUser(ME, "Mia");
        String[] ids = new String[friends.length];
        for (int i = 0; i < friends.length; i++) {
            ids[i] = createUser(friends[i] + "@example.com", friends[i]);
            makeFriends(ME, friends[i] + "@example.com");
        }
        Intent intent = FriendRequestsTest.homeIntent(ME);
        // Added from `ids[recents-1]` down to `ids[0]`, so `ids[0]` is added last. This runs after
        // `homeIntent`, so the user is already signed in.
        for (int i = recents - 1; i >= 0; i--) UserProvider.getInstance().addRecentUser(ids[i], RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        list = home.findViewById(R.id.friends_recyclerview);
        // One row per friend plus one more when there are recent users; for example, 10 friends
        // and 3 recents give 11 rows.
        int rows = friends.length + (recents > 0 ? 1 : 0);
        // Also waits for the first view holder, so `nameAt(0)` can read it right away.
        waitUntil("friends listed", () -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(0) != null);
    }

    /** The row menu's delete on that row; returns the confirm dialog it opens. */
    private AlertDialog askToDelete(int row) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menu_image_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the delete item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        SimpleDialogFragment[] dialog = {null};
        waitUntil("confirm dialog", () -> {
            // Searches the fragments for the confirm dialog targeted at `HomeFragment`, and waits
            // until its dialog is actually showing.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof SimpleDialogFragment && f.getTargetFragment() instanceof HomeFragment) dialog[0] = (SimpleDialogFragment) f;
            }
            return dialog[0] != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing();
        });
        return (AlertDialog) dialog[0].getDialog();
    }

    private String nameAt(int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user_name_textview)).getText().toString();
    }

    /**
     * A substring check: whether the other user's id appears anywhere in the JSON text of this
     * user's friends array.
     */
    private boolean friends(String email, String otherEmail) throws Exception {
        String other = call("GET", "/_ah/api/users/v1/user/", otherEmail, null).get("data").get("userId").asText();
        return call("GET", "/_ah/api/users/v1/user/", email, null).get("data").get("friends").toString().contains(other);
    }

    @Test
    public void rowMenuDeleteConfirmedRemovesTheFriend() throws Exception {
        openHome(0, "Bob", "Ann");
        assertEquals("Bob", nameAt(0));

        // Cancel: nothing changes.
        AlertDialog dialog = askToDelete(0);
        assertEquals("Remove Bob?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("dialog closed", () -> !dialog.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(friends(ME, "Bob@example.com"));

        // OK: deleted on the backend, the row goes.
        AlertDialog again = askToDelete(0);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("row removed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
        // The friendship is gone from both users' records, not just Mia's.
        assertFalse(friends(ME, "Bob@example.com") || friends("Bob@example.com", ME));
        waitUntil("Ann left", () -> list.findViewHolderForAdapterPosition(0) != null && "Ann".equals(nameAt(0)));
    }

    @Test
    public void failedDeleteShowsTheErrorAndKeepsTheRow() throws Exception {
        openHome(0, "Bob", "Ann");
        AlertDialog dialog = askToDelete(0);
        // Stopped after the dialog is open, so only the delete request meets the unreachable
        // server.
        backend.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("error snackbar", () -> {
            TextView text = home.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && "Could not reach the server. Check your connection.".equals(text.getText().toString());
        });
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void deleteBelowTheRecentRowRemovesThatFriendsRow() throws Exception {
        // Row 0 is the recent-users row, so friend rows start at 1: F0 is at row 1 and F1 at row
        // 2.
        openHome(3, "F0", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9");
        assertEquals("F1", nameAt(2));
        askToDelete(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 11 rows minus F1's row leaves 10.
        waitUntil("row removed", () -> list.getAdapter().getItemCount() == 10);
        // Runs the main looper's posts due within a second before the remaining rows' names are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("F0", nameAt(1));
        // F0 keeps row 1 and F2 moves up into row 2, so only the deleted friend's row was removed.
        assertEquals("F2", nameAt(2));
    }
}
