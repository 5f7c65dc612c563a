// Stand-in for Firebase JobDispatcher's JobParameters (not served): the tag and extras of a job
// run, built by the stand-in JobService from the Intent that started it.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

    final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "JobParameters{tag=" + tag + ", extras=" + extras + "}";
    }
}
