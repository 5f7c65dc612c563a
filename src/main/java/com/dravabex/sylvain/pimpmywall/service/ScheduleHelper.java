/*
 * Schedules the periodic wallpaper check job, which RecurrentCheckService runs and then schedules
 * again on each run.
 */
package com.dravabex.sylvain.pimpmywall.service;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;

@Deprecated
public class ScheduleHelper {

    /**
     * Trigger windows are given in seconds, so this is one minute.
     */
    private static final int MINUTE = 60;

    public static void prepareNextCheckJob(final Context appContext) {
        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(appContext));

        // The window is 1800 to 3600 seconds; a fixed tag with setReplaceCurrent keeps at most one
        // pending check.
        firebaseJobDispatcher.mustSchedule(firebaseJobDispatcher.newJobBuilder()
                .setService(RecurrentCheckService.class)
                .setTag("recurrent_check_service")
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setTrigger(Trigger.executionWindow(30 * MINUTE, 60 * MINUTE))
                .setReplaceCurrent(true)
                .build());
    }
}
