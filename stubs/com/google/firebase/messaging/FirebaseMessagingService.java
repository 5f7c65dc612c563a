// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (served, but it needs Google's
// servers): a plain Service; whoever plays the push service (a test, the start) calls
// onNewToken / onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
