/*
 * Receives Firebase Cloud Messaging traffic for the app. A token refresh starts
 * PushRegistrationService. A data message is processed only when its receiverId matches the
 * locally stored user id, and is then dispatched on its type: friend events show a notification,
 * and wallpaper messages go to WallpaperForegroundService if the app is activated. The class also
 * holds two other ways to start loading a wallpaper, a WorkManager request and a
 * FirebaseJobDispatcher job. Both key the payload with the EXTRA names from SetWallpaperService.
 */
package com.dravabex.sylvain.pimpmywall.service.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.service.ScheduleHelper;
import com.dravabex.sylvain.pimpmywall.service.SetWallpaperScheduleService;
import com.dravabex.sylvain.pimpmywall.service.SetWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.WallpaperForegroundService;
import com.dravabex.sylvain.pimpmywall.utils.Logger;
import com.dravabex.sylvain.pimpmywall.utils.NotificationUtils;
import com.dravabex.sylvain.pimpmywall.worker.LoadAndSetWallpaperWorker;

import java.util.Map;

public class PushListenerService extends FirebaseMessagingService {

  private static final String TAG = "PushListenerService";

  /**
   * Called when a new FCM token is generated.
   */
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    // Start Intent Service for registering new user
    Intent intent = new Intent(this, PushRegistrationService.class);
    // The new token is not passed along; PushRegistrationService fetches the current token itself
    // before registering it.
    startService(intent);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    String from = remoteMessage.getFrom();
    // Every field below is read from the data payload, and any key that is absent yields null.
    Map<String, String> data = remoteMessage.getData();

    Logger.i(TAG, "PushListenerService : onMessageReceived()", this);

    String type = data.get("type");
    String message = data.get("message");
    String senderName = data.get("sender");
    String imageUrl = data.get("imageUrl");
    String id = data.get("id"); // id of the push message
    String senderId = data.get("senderId"); // id of the user who send the push notification
    String receiverId = data.get("receiverId"); // id of the user the notification is meant for

    // Check if notification is for this user
    String userIdPref = UserProvider.getInstance().getUserId(this);
    Log.i(TAG, "current userId == " + userIdPref);
    Log.d(TAG, "Id : " + id);
    Log.d(TAG, "From : " + from);
    Log.d(TAG, "Message : " + message);
    Log.d(TAG, "senderName : " + senderName);
    Log.d(TAG, "imageUrl : " + imageUrl);
    Log.d(TAG, "senderId : " + senderId);
    Log.d(TAG, "receiverId : " + receiverId);

    // Messages are dropped unless a user id is stored locally and it equals the message's
    // receiverId, so a push addressed to another account, or to no one, is ignored.
    if (userIdPref == null || !userIdPref.equals(receiverId)) {
      Logger.i(TAG, "PushListenerService : userId == null || receiverId != userId", this);
      return;
    }

    // Only these three type values trigger an action; any other value is ignored.
    if (type.equals("friendRequest")) {
      NotificationUtils.displayFriendRequestNotification(this, senderName);
    } else if (type.equals("wallpaper")) {
      sendWallpaperNotification(id, message, senderName, imageUrl, senderId);
    } else if (type.equals("friendAccepted")) {
      NotificationUtils.displayFriendAnswerNotification(this, senderName);
    }
  }

  /**
   * Reached only for messages of type wallpaper addressed to the current user.
   */
  private void sendWallpaperNotification(@NonNull String id,
                                         @NonNull String message,
                                         @NonNull String senderName,
                                         @NonNull String imageUrl,
                                         @NonNull String senderId) {
    Logger.i(TAG, "PushListenerService : sendWallpaperNotification : " + imageUrl + " / " + senderName + " / " + message, this);

    // PREF_ACTIVATE defaults to true, so a device that never saved this preference still receives
    // wallpapers.
    if (!PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_ACTIVATE, true)) {
      Logger.d(TAG, "App not activate, nothing to do here...", this);
      return;
    }

    WallpaperForegroundService.startService(this, id, message, senderName, imageUrl, senderId);
  }

  /**
   * Queues LoadAndSetWallpaperWorker through WorkManager, with the payload keyed by the same EXTRA
   * names that SetWallpaperService reads from its intent.
   */
  private void startWallpaperWorker(@NonNull String id,
                                    @NonNull String message,
                                    @NonNull String senderName,
                                    @NonNull String imageUrl,
                                    @NonNull String senderId) {
    Data inputData = new Data.Builder()
        .putString(SetWallpaperService.EXTRA_ID, id)
        .putString(SetWallpaperService.EXTRA_IMAGE_URL, imageUrl)
        .putString(SetWallpaperService.EXTRA_MESSAGE, message)
        .putString(SetWallpaperService.EXTRA_SENDER, senderName)
        .putString(SetWallpaperService.EXTRA_SENDER_ID, senderId)
        .build();

    // The work waits until any network connection is available before it runs.
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();

    OneTimeWorkRequest loadWallpaperWork = new OneTimeWorkRequest.Builder(LoadAndSetWallpaperWorker.class)
        .setConstraints(constraints)
        .setInputData(inputData)
        .build();

    // Plain enqueue does not deduplicate, so each call adds a new request, even for the same id.
    WorkManager.getInstance().enqueue(loadWallpaperWork);
  }

  /**
   * Schedules SetWallpaperScheduleService through FirebaseJobDispatcher, with the payload in a
   * Bundle under the same EXTRA keys.
   */
  @Deprecated
  private void startWallpaperJob(@NonNull String id,
                                 @NonNull String message,
                                 @NonNull String senderName,
                                 @NonNull String imageUrl,
                                 @NonNull String senderId) {
    Bundle bundle = new Bundle();
    bundle.putString(SetWallpaperService.EXTRA_ID, id);
    bundle.putString(SetWallpaperService.EXTRA_IMAGE_URL, imageUrl);
    bundle.putString(SetWallpaperService.EXTRA_MESSAGE, message);
    bundle.putString(SetWallpaperService.EXTRA_SENDER, senderName);
    bundle.putString(SetWallpaperService.EXTRA_SENDER_ID, senderId);

    GooglePlayDriver googlePlayDriver = new GooglePlayDriver(this);
    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
    // mustSchedule throws if the driver cannot schedule the job. The tag is the id's hash code,
    // and setReplaceCurrent(false) keeps an existing job with that tag instead of replacing it, so
    // a repeated push for the same id does not restart its job. FOREVER keeps the job across
    // reboots, and DEFAULT_EXPONENTIAL backs off between failed runs.
    dispatcher.mustSchedule(dispatcher.newJobBuilder()
        .setService(SetWallpaperScheduleService.class)
        .setTag(String.valueOf(id.hashCode()))
        .setTrigger(Trigger.NOW)
        .setExtras(bundle)
        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
        .setConstraints(Constraint.ON_ANY_NETWORK)
        .setLifetime(Lifetime.FOREVER)
        .setReplaceCurrent(false)
        .build());

    // Prepare next job
    ScheduleHelper.prepareNextCheckJob(this);
  }
}
