// Stand-in for Firebase Auth (not served here; it needs Google's servers): keeps one signed-in
// account (uid, e-mail) in its own SharedPreferences "standin_firebase_auth", so getCurrentUser()
// still finds it after an app restart. The account is made by signIn(email), which the stand-in
// sign-in screen (com.firebase.ui.auth.StandInSignInActivity) calls; a test may call it too.
// uid = "uid-" + first 12 hex chars of SHA-256 of the lower-cased e-mail (shared contract).
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.StandInContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FirebaseAuth {

    static final String PREFS = "standin_firebase_auth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", ""));
    }

    /** Signs the account of this e-mail in (replacing any other) and returns it. */
    public FirebaseUser signIn(String email) {
        String uid = uidOf(email);
        prefs().edit().putString("uid", uid).putString("email", email).commit();
        return new FirebaseUser(uid, email);
    }

    public void signOut() {
        prefs().edit().clear().commit();
    }

    static String uidOf(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("uid-");
            for (int i = 0; i < 6; i++) hex.append(String.format(Locale.ROOT, "%02x", hash[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        return StandInContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
