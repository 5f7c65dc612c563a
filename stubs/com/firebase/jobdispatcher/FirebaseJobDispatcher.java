// Stand-in for Firebase JobDispatcher (not served; it schedules through Google Play services).
// mustSchedule starts the job's service with its extras (Intent action carries the tag): at once
// for Trigger.NOW, else through AlarmManager at the window's start, a later job of the same tag
// replacing a pending one. Constraints, lifetime and retry strategy are not enforced; a job that
// asks to be rescheduled runs again RETRY_SECONDS later (see JobService.jobFinished).
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class FirebaseJobDispatcher {

    static final String ACTION_PREFIX = "com.firebase.jobdispatcher.JOB:";
    static final int RETRY_SECONDS = 30;

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        schedule(context, job.service, job.tag, job.extras, job.trigger.windowStart);
    }

    static void schedule(Context context, Class<?> service, String tag, Bundle extras, int delaySeconds) {
        Intent intent = new Intent(context, service).setAction(ACTION_PREFIX + tag);
        if (extras != null) intent.putExtras(extras);
        if (delaySeconds <= 0) {
            context.startService(intent);
            return;
        }
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, pending);
    }
}
