// Stand-in for Firebase JobDispatcher's GooglePlayDriver (JobDispatcher is not served; the real
// driver schedules through Google Play services): it only carries the Context that
// FirebaseJobDispatcher schedules with.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
