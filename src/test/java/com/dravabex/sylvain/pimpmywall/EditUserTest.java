/*
 * Edits the profile on the screen that the drawer's edit item opens. It waits for the grid of
 * default images, picks an image and then replaces it with a typed URL. It then sends twice, first
 * into a user-name clash made by another account and then with success, checking the backend and
 * the cached user after each answer.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.activity.EditUserActivity;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditUserTest extends WallpaperTestSupport {

    static final String ALICE = "alice@mail.test", BOB = "bob@mail.test";

    /**
     * Width of the preview's bitmap, or 0 before a bitmap drawable is set; the width tells which
     * image loaded, 400 for a default image and 160 for the typed thumbnail.
     */
    static int previewWidth(ImageView preview) {
        return preview.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void drawerEditProfilePicksImageAndSavesIt() throws Exception {
        createUser(ALICE, "alice");
        logIn(ALICE);
        EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, drawerItem(R.id.edit_user_imagebutton)).setup().get();
        RecyclerView grid = edit.findViewById(R.id.default_images_recyclerview);
        ImageView preview = edit.findViewById(R.id.user_imageview);
        // Row 0 holds the URL field, so a count of 5 means four default images below it.
        waitUntil("default images under the header", () -> grid.getAdapter().getItemCount() == 5);

        // Picking a default image (400x300) marks it and previews it; a typed URL (Done) replaces it.
        row(grid, 2).performClick();
        waitUntil("picked image previewed", () -> previewWidth(preview) == 400);
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.selected_imageview).getVisibility());
        // Picking an image also writes its URL into the field, which is why the field holds the
        // picked image's URL.
        EditText url = row(grid, 0).findViewById(R.id.image_url_edittext);
        assertEquals(image("orange-desert"), url.getText().toString());
        url.setText(image("blue-ocean-thumb"));
        url.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("typed image previewed", () -> previewWidth(preview) == 160);

        // Another account took the user name meanwhile: the backend refuses, the button comes back.
        call("POST", "/_ah/api/users/v1/edit-user/", ALICE, "{\"userName\":\"zed\"}");
        createUser(BOB, "alice");
        View send = edit.findViewById(R.id.send_FAB);
        send.performClick();
        waitUntil("refused", () -> edit.getString(R.string.error_user_already_exist).equals(snackbar(edit)));
        assertTrue(send.isClickable());
        assertFalse(edit.isFinishing());

        // The user was reloaded after the answer, so the next send carries the current name.
        waitUntil("user reloaded", () -> "zed".equals(UserProvider.getInstance().getUser(edit).getUserName()));
        send.performClick();
        waitUntil("saved and closed", edit::isFinishing);
        assertEquals(image("blue-ocean-thumb"), call("GET", "/_ah/api/users/v1/user/", ALICE, null).get("data").get("imageUrl").asText());
        waitUntil("user reloaded", () -> image("blue-ocean-thumb").equals(UserProvider.getInstance().getUser(edit).getImageUrl()));
    }
}
