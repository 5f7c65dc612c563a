/*
 * Checks the push token path. newToken plays the messaging service handing over a new token, then
 * runs by hand the PushRegistrationService it started. The test counts REGISTRATION_COMPLETE
 * broadcasts. A token that arrives with no user stored registers nothing; after logIn, the same
 * path stores the token in the backend and in preferences, sets the sent flags and subscribes to
 * the global topic.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.service.push.PushListenerService;
import com.dravabex.sylvain.pimpmywall.service.push.PushRegistrationService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

public class PushRegistrationTest extends WallpaperTestSupport {

    static final String ALICE = "alice@mail.test";

    /** The push service (played here) hands a new token; the host runs the service it starts. */
    static void newToken() {
        Application app = RuntimeEnvironment.getApplication();
        // onNewToken only starts the registration service; Robolectric records that start instead
        // of running it, so the intent is taken back and handed to buildIntentService.
        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("fcm-token");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(PushRegistrationService.class, started).create().handleIntent();
    }

    @Test
    public void newTokenRegistersTheStoredUserOnlyAndSubscribesToGlobal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver increment a count declared in the
        // method.
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(PushRegistrationService.REGISTRATION_COMPLETE));
        String aliceId = createUser(ALICE, "alice");

        // No user stored on the device: nothing is sent.
        newToken();
        // The first run broadcasts completion even though nothing was sent, which makes the count
        // 1.
        waitUntil("token handled", () -> broadcasts[0] == 1);
        assertTrue(backend.tokensOf(aliceId).isEmpty());

        logIn(ALICE);
        newToken();
        // The token registered is the one FirebaseInstanceId reports, not the "fcm-token" string
        // passed to onNewToken.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitUntil("registered", () -> backend.tokensOf(aliceId).contains(token));
        waitUntil("flags set", () -> PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_USER_REGISTRED, false));
        assertEquals(token, PreferencesManager.getInstance(app).getPref(PreferencesManager.PREF_GCM_TOKEN, ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PushRegistrationService.SENT_TOKEN_TO_SERVER, false));
        // Two broadcasts, one per newToken call.
        assertEquals(2, broadcasts[0]);
        // Subscribed topics are read back from the shared preferences file where this test setup
        // records them.
        Set<String> topics = app.getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null);
        assertEquals(Set.of("global"), topics);
    }
}
