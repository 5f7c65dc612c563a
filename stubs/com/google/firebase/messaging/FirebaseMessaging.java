// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (served, but it needs Google's
// servers): subscribeToTopic keeps the topic in SharedPreferences "standin_firebase_messaging"
// (string set "topics") and returns a completed Task.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        SharedPreferences prefs = StandInContext.get().getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).commit();
        return Tasks.forResult(null);
    }
}
