// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in account of the
// stand-in FirebaseAuth. Its ID token is Base64 URL-safe, unpadded, of UTF-8 "uid:email" (the
// contract the backend stand-in reads from the pimp-token header).
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        byte[] bytes = (uid + ":" + email).getBytes(StandardCharsets.UTF_8);
        return Tasks.forResult(new GetTokenResult(
                Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
    }

    /** Deletes this account: it is signed out, and the task fails if it was no longer signed in. */
    public Task<Void> delete() {
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        if (current == null || !current.uid.equals(uid)) {
            return Tasks.forException(new IllegalStateException("This account is not signed in"));
        }
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
