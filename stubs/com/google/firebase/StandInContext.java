// Helper of the Firebase stand-ins (no real class of that name): finds the running application so
// that FirebaseAuth / FirebaseInstanceId / FirebaseMessaging.getInstance() work without a Context,
// as the app calls them. It asks android.app.ActivityThread.currentApplication() by reflection
// (not in the public SDK, but present on devices and under Robolectric). Nothing is cached in
// statics: every call reads the current application's SharedPreferences, so state lives there.
package com.google.firebase;

import android.content.Context;

public final class StandInContext {

    private StandInContext() {
    }

    public static Context get() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Firebase stand-in: no running application", e);
        }
        throw new IllegalStateException("Firebase stand-in: no running application");
    }
}
