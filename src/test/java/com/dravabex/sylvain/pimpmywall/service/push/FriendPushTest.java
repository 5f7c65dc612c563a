/*
 * Checks that friend push messages become notifications only when their receiver is the user the
 * app has stored as signed in. Users and friend activity are set up on the test backend, whose
 * kept push data for Mia is fed into PushListenerService, and the shadow of the notification
 * manager shows what was posted. Messages for Ann and for a topic must then add nothing, and the
 * request notification's intent, followed through the splash screen, must open Home with the
 * friend requests drawer open.
 */
package com.dravabex.sylvain.pimpmywall.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravabex.sylvain.pimpmywall.AppTestSupport;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.fragment.FriendRequestsTest;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendPushTest extends AppTestSupport {

    @Test
    public void friendNoticesForTheStoredUserAreShownOthersIgnored() throws Exception {
        String me = createUser("me@example.com", "Mia");
        String bob = createUser("bob@example.com", "Bob");
        String ann = createUser("ann@example.com", "Ann");
        FriendRequestsTest.homeIntent("me@example.com"); // the start stores the signed-in user
        // Bob's request to Mia goes straight to the API, so the backend keeps one push for Mia,
        // the receiver.
        call("POST", "/_ah/api/friendRequest/v1/send", "bob@example.com",
                "{\"senderId\":\"" + bob + "\",\"receiverId\":\"" + me + "\"}");
        // Ann's acceptance is kept for Mia as the sender, and Mia's own request is kept for Ann.
        makeFriends("me@example.com", "ann@example.com"); // Mia asks Ann, who accepts

        // The push service hands the device the backend's messages for this user.
        PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();
        for (Map<String, String> data : backend.pushesFor(me)) {
            service.onMessageReceived(new RemoteMessage("push", data));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Two means Bob's request plus Ann's acceptance; nothing for Ann's device was queued under
        // Mia.
        assertEquals(2, shown.size());
        Map<String, Notification> byText = new HashMap<>();
        // Keyed by text because the order of posted notifications is not asserted; the two texts
        // differ, so neither entry overwrites the other.
        for (Notification n : shown) byText.put(n.extras.getString(Notification.EXTRA_TEXT), n);
        Notification request = byText.get("Bob wants to be your friend.");
        assertEquals("Friend request from Bob", request.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(byText.containsKey("Ann accepted your friend request."));

        // Mia's request to Ann, meant for Ann's device: ignored here.
        service.onMessageReceived(new RemoteMessage("push", backend.pushesFor(ann).get(0)));
        // An unchanged count shows that the message whose receiverId is Ann posted nothing.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // A message to the "global" topic names no receiver: ignored too.
        service.onMessageReceived(new RemoteMessage("/topics/global", Map.of("type", "friendRequest", "sender", "All")));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // The request's notification opens Home on the friend requests drawer.
        Intent open = shadowOf(request.contentIntent).getSavedIntent();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        // The splash screen starts Home only after some delay, so the test polls instead of
        // reading the started activity at once.
        waitUntil("routing to Home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END));
    }
}
