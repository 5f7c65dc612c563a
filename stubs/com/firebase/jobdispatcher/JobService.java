// Stand-in for Firebase JobDispatcher's JobService (not served): a Service whose start (from the
// stand-in FirebaseJobDispatcher) becomes onStartJob with the Intent's tag and extras;
// jobFinished stops the service, first scheduling the job again when it asks to be rescheduled.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        String tag = action != null && action.startsWith(FirebaseJobDispatcher.ACTION_PREFIX)
                ? action.substring(FirebaseJobDispatcher.ACTION_PREFIX.length()) : null;
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        onStartJob(new JobParameters(tag, extras));
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            FirebaseJobDispatcher.schedule(this, getClass(), job.tag, job.getExtras(), FirebaseJobDispatcher.RETRY_SECONDS);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
