// Stand-in for Firebase Auth's GetTokenResult (not served here): holds the ID token made by the
// stand-in FirebaseUser.getIdToken.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
