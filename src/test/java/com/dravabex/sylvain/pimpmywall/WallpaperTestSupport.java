package com.dravabex.sylvain.pimpmywall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.activity.WallpaperHistoryActivity;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the wallpaper tests share: a device-like host, the signed-in user, the ways in, what is shown. */
public abstract class WallpaperTestSupport extends AppTestSupport {

    @Before
    public void deviceLikeHost() {
        // A device draws a frame per vsync (~16 ms). Robolectric's default fires the next frame at
        // once, so a running endless animation (FAB progress, spinners) keeps the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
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

    /** Opens the history of the friend of that row on Home, as its click does. */
    protected static WallpaperHistoryActivity openHistory(int friendRow) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView friends = home.findViewById(R.id.friends_recyclerview);
        waitUntil("friend rows", () -> friends.getAdapter().getItemCount() > friendRow);
        row(friends, friendRow).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(WallpaperHistoryActivity.class, intent).setup().get();
    }

    /** Opens Home's drawer and taps that item; Home runs it once the drawer has closed. Returns what it started. */
    protected static Intent drawerItem(int viewId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        waitUntil("home laid out", drawer::isLaidOut);
        // The drawer animates while drawn; Robolectric draws no frames, so the host ends the slides.
        drawer.openDrawer(GravityCompat.START, false);
        home.findViewById(viewId).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        waitUntil("item run", () -> shadowOf(home).peekNextStartedActivity() != null || shadowOf(home).peekNextStartedService() != null);
        Intent activity = shadowOf(home).getNextStartedActivity();
        return activity != null ? activity : shadowOf(home).getNextStartedService();
    }

    /** The row of that adapter position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int checks;

    /** Whether the view shows an image yet; the host collects garbage meanwhile, as a device does. */
    protected static boolean shows(ImageView view) {
        if (++checks % 3 == 0) System.gc();
        return view.getDrawable() != null;
    }

    /** That user sends the friend a wallpaper through the backend, as their own device does. */
    protected void sendWall(String fromEmail, String toId, String message, String imageName) throws Exception {
        call("POST", "/_ah/api/wallpapers/v1/send", fromEmail, "{\"receiverId\":\"" + toId + "\",\"message\":\"" + message
                + "\",\"imageUrl\":\"" + image(imageName) + "\"}");
    }

    /** The wallpaper pushes the backend sent to that user. */
    protected List<Map<String, String>> wallpapersTo(String userId) {
        List<Map<String, String>> walls = new ArrayList<>();
        for (Map<String, String> push : backend.pushesFor(userId)) {
            if ("wallpaper".equals(push.get("type"))) walls.add(push);
        }
        return walls;
    }

    protected static String text(View parent, int id) {
        TextView text = parent.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The text of the snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        return text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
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
