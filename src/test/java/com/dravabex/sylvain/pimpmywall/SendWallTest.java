/*
 * Covers sending a wallpaper from the history screen. Alice signs in with two friends, opens her
 * history with Bob and starts SendWallActivity from its add button. The helpers read and edit the
 * receiver list through its row views and the friend selector dialog. The test then checks the
 * receiver rules, the 140-character message limit, the URL preview, a refused send, a send to both
 * receivers, and the result handed back to the history.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.activity.SendWallActivity;
import com.dravabex.sylvain.pimpmywall.activity.WallpaperHistoryActivity;
import com.dravabex.sylvain.pimpmywall.dialog.FriendSelectorDialogFragment;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.Wallpaper;
import com.github.jorgecastilloprz.FABProgressCircle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SendWallTest extends WallpaperTestSupport {

    static final String ALICE = "alice@mail.test", BOB = "bob@mail.test", CAROL = "carol@mail.test";

    /**
     * Returns the names in on-screen order, one per child row of receivers_layout.
     */
    static List<String> receiverNames(SendWallActivity send) {
        ViewGroup receivers = send.findViewById(R.id.receivers_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < receivers.getChildCount(); i++) names.add(text(receivers.getChildAt(i), R.id.user_name_textview));
        return names;
    }

    /** Picks the friend of that name in the friend selector opened by the add button. */
    static void addReceiver(SendWallActivity send, String name) {
        send.findViewById(R.id.add_receiver_imagebutton).performClick();
        waitUntil("selector", () -> send.getSupportFragmentManager().findFragmentByTag(FriendSelectorDialogFragment.TAG) != null);
        View selector = send.getSupportFragmentManager().findFragmentByTag(FriendSelectorDialogFragment.TAG).getView();
        RecyclerView friends = selector.findViewById(R.id.friends_recyclerview);
        // Alice has two friends, so the selector is ready once two rows are laid out; the loop
        // clicks the row whose name matches, and that click closes the selector.
        waitUntil("friend rows", () -> friends.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (text(friends.getChildAt(i), R.id.user_name_textview).equals(name)) friends.getChildAt(i).performClick();
        }
        waitUntil("selector closed", () -> send.getSupportFragmentManager().findFragmentByTag(FriendSelectorDialogFragment.TAG) == null);
    }

    /**
     * index counts rows from the top; each row is removed through its own remove view.
     */
    static void removeReceiver(SendWallActivity send, int index) {
        ((ViewGroup) send.findViewById(R.id.receivers_layout)).getChildAt(index).findViewById(R.id.user_removeview).performClick();
    }

    @Test
    public void addButtonSendsToEveryReceiverAndHistoryShowsIt() throws Exception {
        String bobId = createUser(BOB, "bob");
        String carolId = createUser(CAROL, "carol");
        String aliceId = createUser(ALICE, "alice");
        makeFriends(ALICE, BOB);
        makeFriends(ALICE, CAROL);
        logIn(ALICE);
        WallpaperHistoryActivity history = openHistory(0);
        history.findViewById(R.id.add_button).performClick();
        // The send screen is started for a result; keeping this IntentForResult lets the result be
        // fed back to history at the end.
        ShadowActivity.IntentForResult sendIntent = shadowOf(history).getNextStartedActivityForResult();
        SendWallActivity send = Robolectric.buildActivity(SendWallActivity.class, sendIntent.intent).setup().get();

        // Receivers: the friend first, others from the selector (no duplicate), the last one stays.
        assertEquals(List.of("bob"), receiverNames(send));
        addReceiver(send, "carol");
        // Picking bob again leaves the list unchanged.
        addReceiver(send, "bob");
        assertEquals(List.of("bob", "carol"), receiverNames(send));
        removeReceiver(send, 1);
        // With carol removed, removing bob would leave no receiver, so it is refused with the
        // minimum-receivers toast.
        removeReceiver(send, 0);
        assertEquals(List.of("bob"), receiverNames(send));
        assertEquals(send.getString(R.string.send_wall_toast_min_receivers), ShadowToast.getTextOfLatestToast());
        addReceiver(send, "carol");

        EditText message = send.findViewById(R.id.message_edittext);
        // 150 characters are cut down to 140, and the field shows the length error.
        message.setText("m".repeat(150));
        assertEquals(140, message.getText().length());
        assertEquals(send.getString(R.string.send_wall_error_max_message_length), message.getError().toString());

        View fab = send.findViewById(R.id.send_FAB);
        fab.performClick();
        // A click with no image URL is refused with a snackbar.
        waitUntil("empty URL refused", () -> send.getString(R.string.send_wall_error_fields).equals(snackbar(send)));

        // The preview loads after the typing pause; an address that is no image clears it.
        EditText url = send.findViewById(R.id.image_url_edittext);
        ImageView preview = send.findViewById(R.id.preview_imageview);
        url.setText(image("blue-ocean"));
        waitUntil("preview", () -> shows(preview));
        // An address that is no image clears the preview and shows the format error.
        url.setText(image("no-such-image"));
        waitUntil("preview error", () -> send.getString(R.string.error_image_format_invalid).equals(snackbar(send)));
        assertNull(preview.getDrawable());
        url.setText(image("blue-ocean"));

        // A receiver who is no longer a friend: the backend refuses, the button comes back.
        call("POST", "/_ah/api/users/v1/delete-friend/" + aliceId, CAROL, null);
        fab.performClick();
        waitUntil("send refused", () -> send.getString(R.string.error_failed_to_send_wall).equals(snackbar(send)));
        assertTrue(fab.isClickable());
        assertTrue(wallpapersTo(bobId).isEmpty());

        // Making them friends again lets the same FAB click succeed.
        makeFriends(ALICE, CAROL);
        fab.performClick();
        // The send has finished once both receivers appear in the recent friends.
        waitUntil("sent", () -> UserProvider.getInstance().getRecentFriends(send).size() == 2);
        // The progress circle's arc and colour animations don't run to their end under
        // Robolectric, which draws no frames: the test ends them, as a device's frames would.
        ((FABProgressCircle) send.findViewById(R.id.progress_circle_fab)).onCompleteFABAnimationEnd();
        waitUntil("FAB animation ended, no interstitial loaded", send::isFinishing);
        assertEquals(1, wallpapersTo(bobId).size());
        assertEquals(1, wallpapersTo(carolId).size());
        // The stored message is the truncated 140-character text.
        assertEquals("m".repeat(140), wallpapersTo(carolId).get(0).get("message"));
        List<String> recent = new ArrayList<>();
        for (Friend friend : UserProvider.getInstance().getRecentFriends(send)) recent.add(friend.getUserName());
        assertEquals(List.of("carol", "bob"), recent);

        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        Intent result = shadowOf(send).getResultIntent();
        // The wallpaper returned in the result is the one sent to bob.
        assertEquals(bobId, ((Wallpaper) result.getSerializableExtra(SendWallActivity.EXTRA_WALLPAPER)).getReceiverId());
        // Feeding the result back to the history adds the sent wallpaper there; its row shows the
        // message in url_textview.
        shadowOf(history).receiveResult(sendIntent.intent, Activity.RESULT_OK, result);
        RecyclerView list = history.findViewById(R.id.wallpaper_recyclerview);
        waitUntil("sent wallpaper in history", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("m".repeat(140), text(row(list, 0), R.id.url_textview));
    }
}
