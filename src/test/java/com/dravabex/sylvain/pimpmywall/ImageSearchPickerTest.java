/*
 * Drives the image search picker from SendWallActivity. openPicker points the picker's search and
 * suggestion addresses at the test backend through system properties, opens SendWallActivity for a
 * friend and clicks its search button. It then keeps the dialog's text field, suggestion list and
 * result grid in fields for the tests. Each test types into the field, waits for the asynchronous
 * answers and checks visibilities, adapter counts and bitmap sizes. One test replaces the search
 * address with its own local HTTP server so it can feed a result whose keys are missing.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.dravabex.sylvain.pimpmywall.activity.SendWallActivity;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.searchimagepicker.dialog.SearchImagePickerDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

/** The image search picker opened from SendWallActivity, against the backend stand-in. */
public class ImageSearchPickerTest extends AppTestSupport {

    /**
     * The activity under test and the picker's views; openPicker assigns them before every test,
     * and the tests only read them.
     */
    private SendWallActivity sendWall;
    private Dialog dialog;
    private EditText searchText;
    private RecyclerView suggestions;
    private RecyclerView grid;

    /**
     * The properties are set before the search button is clicked further down; the search address
     * carries a %s placeholder for the query, while the suggestion address ends at q=.
     */
    @Before
    public void openPicker() {
        // A run here points the picker's two addresses (settings defaulting to Google's) at the
        // backend stand-in.
        System.setProperty("sip.search_url", backend.baseUrl() + "/search?site=imghp&tbm=isch&source=hp&q=%s&gws_rd=cr");
        System.setProperty("sip.suggest_url", backend.baseUrl() + "/complete/search?client=firefox&alt=json&q=");
        // The friend's screen that opens SendWallActivity.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Friend friend = new Friend();
        friend.setUserId("uid-friend");
        friend.setUserName("friend");
        // SendWallActivity.startActivity needs a Friend; the Intent it starts is taken back from
        // the launching activity's shadow and used to build the real SendWallActivity.
        SendWallActivity.startActivity(from, friend);
        sendWall = Robolectric.buildActivity(SendWallActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

        sendWall.findViewById(R.id.search_image_button).performClick();
        // Runs the dialog fragment transaction committed by the click right away; otherwise
        // findFragmentByTag could still return null here.
        sendWall.getFragmentManager().executePendingTransactions();
        SearchImagePickerDialog picker = (SearchImagePickerDialog) sendWall.getFragmentManager().findFragmentByTag(SearchImagePickerDialog.TAG);
        dialog = picker.getDialog();
        assertTrue(dialog.isShowing());
        searchText = dialog.findViewById(R.id.search_edittext);
        suggestions = dialog.findViewById(R.id.suggestion_recycerview);
        grid = dialog.findViewById(R.id.image_picker_recyclerview);
        // The hint must be SendWallActivity's own send_wall_search_image string.
        assertEquals(sendWall.getString(R.string.send_wall_search_image), searchText.getHint().toString());
    }

    @Test
    public void suggestionSearchPreviewAndPickFillSendWallUrl() {
        // A single letter is enough to ask for suggestions; for "o" the backend answers with three
        // rows, the second being green-forest.
        searchText.setText("o");
        waitUntil("suggestions", () -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() == 3);
        assertEquals("green-forest", ((TextView) suggestions.getChildAt(1).findViewById(R.id.result_textview)).getText().toString());

        // Clicking a suggestion copies its text into the field, hides the list and starts the
        // image search, so the grid fills without a search click.
        suggestions.getChildAt(1).performClick();
        assertEquals("green-forest", searchText.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());
        waitUntil("results", () -> grid.getChildCount() == 1);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progress_bar).getVisibility());
        // The cell takes the thumbnail's ratio (160x120) at its width.
        View cell = grid.getChildAt(0);
        waitUntil("cell sized", () -> cell.getHeight() > 0 && ((ImageView) cell).getDrawable() instanceof BitmapDrawable);
        // Allows 3 pixels of rounding: for example, a cell 400 wide should be 300 high (400 * 3 /
        // 4).
        assertEquals(cell.getWidth() * 3 / 4, cell.getHeight(), 3);
        // The thumbnail is resized to the cell's own size, so FIT_XY doesn't distort it.
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) cell).getDrawable();
        // Comparing "WxH" strings makes a failure show both dimensions at once.
        assertEquals(cell.getWidth() + "x" + cell.getHeight(), thumb.getBitmap().getWidth() + "x" + thumb.getBitmap().getHeight());

        // Cancel returns to the grid.
        View fullScreen = dialog.findViewById(R.id.fullscreen_imageview);
        // A cell click opens the full-screen preview and hides the search bar; cancel brings the
        // bar back at once, while the preview hides asynchronously, hence the wait.
        cell.performClick();
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.search_bar).getVisibility());
        fullScreen.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search_bar).getVisibility());
        waitUntil("preview hidden", () -> fullScreen.getVisibility() == View.INVISIBLE);

        // Validate hands the full image's URL back; SendWallActivity fills its field and previews it.
        cell.performClick();
        ImageView full = fullScreen.findViewById(R.id.image_imageview);
        waitUntil("full image", () -> full.getDrawable() instanceof BitmapDrawable);
        // A width of 400 rather than the thumbnail's 160 shows that the full image was fetched
        // instead of the cell's bitmap being reused.
        assertEquals(400, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        fullScreen.findViewById(R.id.validate_button).performClick();
        // The URL handed back is the full image's address on the backend, not the thumbnail's.
        String url = backend.baseUrl() + "/images/green-forest.png";
        assertEquals(url, ((EditText) sendWall.findViewById(R.id.image_url_edittext)).getText().toString());
        ImageView preview = sendWall.findViewById(R.id.preview_imageview);
        waitUntil("preview", () -> preview.getDrawable() instanceof BitmapDrawable);
        // Validate also dismisses the picker.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void typingRules() {
        // The keyboard's search action searches the typed text; any word matches.
        searchText.setText("red blue");
        // The clear button appears as soon as the field holds text.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.clear_button).getVisibility());
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two results for "red blue" show that the words are matched separately.
        waitUntil("results", () -> grid.getAdapter().getItemCount() == 2);

        // Typing again asks for suggestions; clearing empties and hides them with the clear button.
        searchText.setText("blue");
        waitUntil("suggestion", () -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(1, suggestions.getAdapter().getItemCount());
        dialog.findViewById(R.id.clear_button).performClick();
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.clear_button).getVisibility());

        // Suggestions for a text changed since are dropped.
        searchText.setText("ocean");
        searchText.setText("");
        // No event signals a dropped answer, so the test lets 1.5 seconds of wall time pass for
        // the "ocean" suggestions to arrive, then checks that the list stays hidden because the
        // field is now empty.
        long answered = System.currentTimeMillis() + 1500;
        waitUntil("stale answer", () -> System.currentTimeMillis() > answered);
        assertEquals(View.GONE, suggestions.getVisibility());

        // No match: an empty grid and the progress view hidden.
        searchText.setText("purple");
        dialog.findViewById(R.id.search_button).performClick();
        // The progress view is shown synchronously on the search click, before any answer.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_bar).getVisibility());
        waitUntil("no result", () -> grid.getAdapter().getItemCount() == 0
                && dialog.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void suggestionRowClickedWhileListUpdatesIsIgnored() {
        searchText.setText("o");
        waitUntil("suggestions", () -> suggestions.getChildCount() == 3);
        // Before the next layout, the rows have no adapter position.
        suggestions.getAdapter().notifyDataSetChanged();
        suggestions.getChildAt(1).performClick();
        assertEquals("o", searchText.getText().toString());
    }

    @Test
    public void typingReusesOneSuggestionQueue() {
        searchText.setText("o");
        waitUntil("suggestions", () -> suggestions.getAdapter().getItemCount() == 3);
        // Counts dispatcher threads after the first suggestion request; an equal count after the
        // second request shows no new queue was started.
        long dispatchers = volleyDispatchers();
        searchText.setText("oc");
        waitUntil("suggestion", () -> suggestions.getAdapter().getItemCount() == 1);
        assertEquals(dispatchers, volleyDispatchers());
    }

    /**
     * Counts the live Volley NetworkDispatcher threads in the JVM; starting a RequestQueue starts
     * its own dispatchers, so each new queue raises the count.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void resultWithMissingKeysEndsSearch() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress to build the
        // search address.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // An rg_meta block whose JSON holds only an ou key; the search must end with an empty
            // grid rather than stay in progress.
            byte[] html = "<div class=\"rg_meta\">{\"ou\":\"x\"}</div>".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        page.start();
        // Overrides the address set in openPicker; openPicker sets it again before the next test.
        System.setProperty("sip.search_url", "http://127.0.0.1:" + page.getAddress().getPort() + "/?q=%s");
        searchText.setText("x");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("empty result", () -> dialog.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());
        // stop(0) shuts the server down without waiting for open exchanges.
        page.stop(0);
    }

    @Test
    public void searchKeepsAmpersandInQuery() {
        // The & must travel as part of the query rather than split it into a second parameter; two
        // results, as for "red blue", show that both words arrived.
        searchText.setText("blue & red");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("results", () -> grid.getAdapter().getItemCount() == 2);
    }
}
