/*
 * Downloads and applies a wallpaper described by the start intent's extras, and retries failed
 * downloads with an alarm that starts this same service again. onStartCommand reads the extras and
 * the retry counter, then writes the next counter into the intent and passes the work to
 * SetWallpaperHelper with a listener. Success, or a failure to set the wallpaper, stops the
 * service. A download failure goes to initNextRetry, which reuses the stored intent and counter to
 * schedule the next start.
 */
package com.dravabex.sylvain.pimpmywall.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.utils.Logger;

/**
 * Use {@link com.dravabex.sylvain.pimpmywall.worker.LoadAndSetWallpaperWorker} instead
 */
@Deprecated
public class SetWallpaperService extends Service {

  private static final String TAG = "SetWallpaperService";

  /**
   * These extra keys are also used by PushListenerService as the input keys for its worker and job
   * start paths.
   */
  public static final String EXTRA_ID = "EXTRA_ID";
  public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
  public static final String EXTRA_SENDER = "EXTRA_SENDER";
  public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
  public static final String EXTRA_SENDER_ID = "EXTRA_SENDER_ID";
  public static final String EXTRA_CURRENT_RETRY = "EXTRA_CURRENT_RETRY";

  private static final int ALERT_RETRY_DELAY = 1000 * 60;
  /**
   * A start whose counter is above this value stops at once. After the first attempt with counter
   * 0, at most 15 retries run, with counters 1 to 15.
   */
  private static final int MAX_SERVICE_RETRY = 15;

  /**
   * Set on each start and read by initNextRetry to compute the delay for that start's retry.
   */
  private int serviceRetry = 0;
  /**
   * Kept so initNextRetry can reschedule the same wallpaper, with the counter already incremented.
   */
  private Intent startedIntent = null;

  @Override
  @Nullable
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle bundle = intent.getExtras();
    String id = bundle.getString(EXTRA_ID);
    String url = bundle.getString(EXTRA_IMAGE_URL);
    String senderName = bundle.getString(EXTRA_SENDER);
    String message = bundle.getString(EXTRA_MESSAGE);
    String senderId = bundle.getString(EXTRA_SENDER_ID);

    // Retry part
    serviceRetry = 0;
    if (bundle.containsKey(EXTRA_CURRENT_RETRY)) {
      serviceRetry = bundle.getInt(EXTRA_CURRENT_RETRY);

      if (serviceRetry > MAX_SERVICE_RETRY) {
        stopSelf();
        return START_NOT_STICKY;
      }
    }

    // The next counter is written back into the intent so the alarm's PendingIntent starts with
    // the incremented value.
    bundle.putInt(EXTRA_CURRENT_RETRY, serviceRetry + 1);
    startedIntent = intent;
    // getExtras returns a copy, so the intent only carries the incremented counter once the
    // updated bundle is put back.
    startedIntent.putExtras(bundle);

    Logger.i(TAG, "onStartCommand : [serviceRetry = " + serviceRetry + "], [wallpaperId = " + id + "], [imageUrl = "
        + url + "], [senderName = " + senderName, this);

    SetWallpaperHelper.Listener listener = new SetWallpaperHelper.Listener() {
      @Override
      public void onSuccess() {
        stopSelf();
      }

      @Override
      public void onFailedToSetWallpaper() {
        stopSelf();
      }

      @Override
      public void onFailedToDownload() {
        initNextRetry();
      }
    };
    SetWallpaperHelper setWallpaperHelper = new SetWallpaperHelper(this);
    setWallpaperHelper.loadAndSetWallpaper(listener, id, url, senderName, message, senderId);

    // If the process is killed, the system redelivers the intent as it was first delivered,
    // without the incremented counter.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.i(TAG, "onDestroy\n\n\n", this);
  }

  private void initNextRetry() {
    // The delay grows with the square of the counter: 0 gives 0 ms, 3 gives 60000 * 9 = 540000 ms
    // (9 min), and 15 gives 13500000 ms, still within int range.
    int serviceRetryDelay = ALERT_RETRY_DELAY * serviceRetry * serviceRetry;
    Logger.i(TAG, "EVERYTHING failed, next retry in : " + serviceRetryDelay + "ms", this);
    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this service and
    // replaces its extras, so only one retry alarm is pending at a time.
    PendingIntent pintent = PendingIntent.getService(this, 0, startedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when the delay ends.
    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + serviceRetryDelay, pintent);
    stopSelf();
  }
}
