// Stand-in for Firebase Instance ID's InstanceIdResult: holds the device-made token of the
// stand-in FirebaseInstanceId.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
