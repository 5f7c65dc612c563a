/*
 * Covers the wallpaper history between two friends. Alice opens it from her friend list, pulls to
 * load it a page of ten at a time, then checks each row's layout and the buttons on a received
 * wallpaper. The backend is filled through sendWall and call, so the rows depend on the order of
 * sends and acks below. sentLayout tells a sent row from a received one by its card's gravity.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.activity.WallpaperHistoryActivity;
import com.dravabex.sylvain.pimpmywall.cropandset.CropAndSetWallpaperActivity;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WallpaperHistoryTest extends WallpaperTestSupport {

    static final String ALICE = "alice@mail.test", BOB = "bob@mail.test";

    /** Whether the row uses the sent layout (its card on the end side). */
    static boolean sentLayout(View row) {
        // The row's first child is the card. Gravity.END marks the sent layout, and any other
        // gravity counts as received. The cast assumes that child lives in a FrameLayout.
        return ((FrameLayout.LayoutParams) ((ViewGroup) row).getChildAt(0).getLayoutParams()).gravity == Gravity.END;
    }

    @Test
    public void friendRowOpensHistoryPagedByPullWithRowActions() throws Exception {
        String bobId = createUser(BOB, "bob");
        String aliceId = createUser(ALICE, "alice");
        makeFriends(ALICE, BOB);
        logIn(ALICE);
        WallpaperHistoryActivity history = openHistory(0);
        RecyclerView list = history.findViewById(R.id.wallpaper_recyclerview);
        // The progress bar going INVISIBLE marks the end of the first load, which finds no
        // wallpapers yet.
        waitUntil("empty first page", () -> history.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        // Ids 1..11 from alice (bob saw 10), then 12 from bob, which alice saw.
        for (int i = 1; i <= 11; i++) sendWall(ALICE, bobId, "sent " + i, "red-sunset");
        // Bob acks only id 10, so of alice's sends, 11 stays unseen.
        call("POST", "/_ah/api/wallpapers/v1/ack/10", BOB, null);
        sendWall(BOB, aliceId, "from bob", "green-forest");
        call("POST", "/_ah/api/wallpapers/v1/ack/12", ALICE, null);

        // A pull on the empty list retries the first page, the next loads the rest, then none is left.
        history.onRefresh();
        // The first pull brings ten items. The next one brings the remaining two.
        waitUntil("first page", () -> list.getAdapter().getItemCount() == 10);
        // A tap just after the list's data changed (as a page load does), before it is laid out
        // again, does nothing.
        View top = row(list, 0);
        list.getAdapter().notifyDataSetChanged();
        top.findViewById(R.id.download_button).performClick();
        // The tap started no save service.
        assertNull(shadowOf(history).getNextStartedService());
        history.onRefresh();
        waitUntil("second page", () -> list.getAdapter().getItemCount() == 12);
        history.onRefresh();
        // Waiting on a condition that always holds lets the third pull's work run. The count
        // staying at 12 shows nothing was left.
        waitUntil("idle", () -> true);
        assertEquals(12, list.getAdapter().getItemCount());

        // Newest first, the rows read id 12 (received), 11 (sent, unseen) and 10 (sent, seen).
        View received = row(list, 0), unseen = row(list, 1), seen = row(list, 2);
        assertEquals("from bob", text(received, R.id.url_textview));
        assertFalse(sentLayout(received));
        assertTrue(sentLayout(unseen) && sentLayout(seen));
        // The tick shows only on the sent wallpaper that bob acked, not on the received one or the
        // unseen one.
        assertEquals(View.INVISIBLE, received.findViewById(R.id.ack_imageview).getVisibility());
        assertEquals(View.INVISIBLE, unseen.findViewById(R.id.ack_imageview).getVisibility());
        assertEquals(View.VISIBLE, seen.findViewById(R.id.ack_imageview).getVisibility());

        received = row(list, 0);
        received.findViewById(R.id.download_button).performClick();
        Intent save = shadowOf(history).getNextStartedService();
        assertEquals(SaveWallpaperService.class.getName(), save.getComponent().getClassName());
        // The save service gets the received wallpaper's image, not one of alice's sent ones.
        assertEquals(image("green-forest"), save.getStringExtra(SaveWallpaperService.EXTRA_IMAGE_URL));

        received.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image("green-forest"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(history.getString(R.string.wallpaper_url_copied), ShadowToast.getTextOfLatestToast());

        received.findViewById(R.id.set_wallpaper_button).performClick();
        Intent crop = shadowOf(history).getNextStartedActivity();
        assertEquals(CropAndSetWallpaperActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image("green-forest"), crop.getStringExtra("EXTRA_URL"));

        received.findViewById(R.id.wallpaper_imageview).performClick();
        View photo = history.findViewById(R.id.plain_photo_view);
        assertEquals(View.VISIBLE, photo.getVisibility());
        waitUntil("photo loaded", () -> shows(photo.findViewById(R.id.photo_view)));
        history.onBackPressed();
        // The first Back only closes the full-screen photo. The second one finishes the activity.
        assertEquals(View.GONE, photo.getVisibility());
        assertFalse(history.isFinishing());
        history.onBackPressed();
        assertTrue(history.isFinishing());
    }
}
