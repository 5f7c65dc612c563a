package com.dravabex.sylvain.pimpmywall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/** What the wallpaper jobs' tests share: the device's signed-in user, the snackbar, a device-like WallpaperManager. */
public abstract class WallpaperJobsSupport extends AppTestSupport {

    @Before
    public void resetWallpaperHints() {
        DeviceWallpaperManager.suggestedWidth = 0;
        DeviceWallpaperManager.suggestedHeight = 0;
    }

    protected static String image(String name) {
        return "http://127.0.0.1:" + PORT + "/images/" + name + ".png";
    }

    /** Signs the account in on the device and loads its backend user, as the splash screen does. */
    protected static User logIn(String email) {
        FirebaseAuth.getInstance().signIn(email);
        final User[] user = new User[1];
        UserProvider.getInstance().logUserIn(RuntimeEnvironment.getApplication(), new UserProvider.Listener() {
            public void onUserLoggedIn(User loaded) { user[0] = loaded; }
            public void onUserLoggedOut() { }
            public void onNoFirebaseUser() { }
            public void onAccountDeleted() { }
            public void onError(int status) { }
            public void onError(String message) { }
        });
        waitUntil("user loaded", () -> user[0] != null);
        return user[0];
    }

    /** The row of that adapter position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Robolectric's WallpaperManager reports a desired size of 0; a device reports the last size
     * suggested, else twice the screen width (a scrolling home screen) by the screen height.
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaperManager extends ShadowWallpaperManager {
        static int suggestedWidth, suggestedHeight;

        private static DisplayMetrics screen() {
            return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        }

        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
            suggestedWidth = width;
            suggestedHeight = height;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return suggestedWidth > 0 ? suggestedWidth : 2 * screen().widthPixels;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return suggestedHeight > 0 ? suggestedHeight : screen().heightPixels;
        }
    }
}
