package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs each test under Robolectric with the backend stand-in on the port that R.string.base_url
 * names, and gives the tests the other users' side: their own calls to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final int PORT = 8089;
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Waits while another run on this machine holds the port.
        for (long end = System.currentTimeMillis() + 300_000; backend == null; Thread.sleep(200)) {
            try {
                backend = BackendServer.start(PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        // A device creates the manifest's providers at start; Robolectric doesn't, so the test
        // does the host's part for Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper (Volley and Task results arrive there), moving its clock on 50 ms a
     * turn for the app's delayed posts, until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
    }

    /** The sign-in stand-in's ID token of that account; the account signed in before stays so. */
    protected static String tokenOf(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser current = auth.getCurrentUser();
        String token = auth.signIn(email).getIdToken(false).getResult().getToken();
        if (current == null) auth.signOut(); else auth.signIn(current.getEmail());
        return token;
    }

    /** A call to the backend by the account of that e-mail, as its own device makes it. */
    protected JsonNode call(String method, String path, String email, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("pimp-token", tokenOf(email));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    /** Creates the backend user of that e-mail with that user name; returns its id. */
    protected String createUser(String email, String userName) throws Exception {
        String id = call("GET", "/_ah/api/users/v1/user/", email, null).get("data").get("userId").asText();
        call("POST", "/_ah/api/users/v1/edit-user/", email, "{\"userName\":\"" + userName + "\"}");
        return id;
    }

    /** Makes the two users friends: a sends a request, b accepts it. */
    protected void makeFriends(String emailA, String emailB) throws Exception {
        String a = call("GET", "/_ah/api/users/v1/user/", emailA, null).get("data").get("userId").asText();
        String b = call("GET", "/_ah/api/users/v1/user/", emailB, null).get("data").get("userId").asText();
        call("POST", "/_ah/api/friendRequest/v1/send", emailA, "{\"senderId\":\"" + a + "\",\"receiverId\":\"" + b + "\"}");
        call("POST", "/_ah/api/friendRequest/v1/update", emailB,
                "{\"senderId\":\"" + a + "\",\"receiverId\":\"" + b + "\",\"status\":1}");
    }
}
