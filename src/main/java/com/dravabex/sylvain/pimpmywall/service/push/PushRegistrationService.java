/*
 * Registers the device for push messages. It fetches the current FCM instance token, sends it to
 * the server for the stored user, and subscribes to the fixed topic list. It also records in the
 * default SharedPreferences that a token was handled and sends a local broadcast. A token is saved
 * as registered only when the server reports success. With no stored user id, the server call is
 * skipped but the topic subscription still happens.
 */
package com.dravabex.sylvain.pimpmywall.service.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.utils.Logger;

/**
 * Service dedicated to push registration.
 * Sends the FCM token to the server for the current user and subscribes to the topics.
 */
public class PushRegistrationService extends IntentService {

  private static final String TAG = "PushRegistrationService";

  /**
   * Action of the local broadcast sent after a non-null token has been handled.
   */
  public static final String REGISTRATION_COMPLETE = "registrationComplete";
  /**
   * Key in the default SharedPreferences that is set to true once a token has been handled.
   */
  public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

  /**
   * Topics the device subscribes to.
   */
  private static final String[] TOPICS = {"global"};

  /**
   * IntentService requires a no-argument constructor; TAG names its worker thread.
   */
  public PushRegistrationService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The token arrives asynchronously. The listener runs after onHandleIntent has returned, on
    // the main thread by default, and nothing happens here if the request fails.
    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
      @Override
      public void onSuccess(InstanceIdResult instanceIdResult) {
        String token = instanceIdResult.getToken();
        manageFCMToken(token);
      }
    });
  }

  private void manageFCMToken(@Nullable String fcmToken) {
    if (fcmToken != null) {
      sendRegistrationToServer(fcmToken);
      subscribeTopics();

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // The flag and broadcast follow as soon as the server request is started. They come before
      // any response, and also when sendRegistrationToServer skips the request because no user is
      // stored.
      sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

      Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
      LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    } else {
      Logger.i(TAG, "No user yet. No need to register user", this);
    }
  }

  private void sendRegistrationToServer(String fcmToken) {
    // Send the fcmToken to the server for the current user
    Logger.i(TAG, "sendRegistrationToServer() for user : " + UserProvider.getInstance().getUser(this), this);
    User currentUser = UserProvider.getInstance().getUser(this);
    // Only a stored user with a non-empty id is registered; otherwise this token is not sent until
    // a later call.
    if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserId())) {
      DataManager.getInstance().registerDevice(fcmToken, currentUser.getUserId(), new DataManager.DataRequestListener() {
        @Override
        public void onResponse(Object object) {
          // The response is cast to EmptyEnvelope, and its success flag decides whether the
          // registered state and the token are saved.
          boolean isSuccess = ((EmptyEnvelope) object).isSuccess();
          if (isSuccess) {
            // Both preferences are written only on success, so PREF_GCM_TOKEN holds the last token
            // the server accepted.
            PreferencesManager.getInstance(PushRegistrationService.this).
                savePref(PreferencesManager.PREF_USER_REGISTRED, true);
            PreferencesManager.getInstance(PushRegistrationService.this).
                savePref(PreferencesManager.PREF_GCM_TOKEN, fcmToken);
            Logger.i(TAG, "sendRegistrationToServer request succeed", PushRegistrationService.this);
          } else {
            Logger.i(TAG, "sendRegistrationToServer request failed", PushRegistrationService.this);
          }
        }

        @Override
        public void onError(String error) {
          Logger.e(TAG, "sendRegistrationToServer request error : " + error, PushRegistrationService.this);
        }
      });
    } else {
      Logger.i(TAG, "No user yet. No need to register user", this);
    }
  }

  /**
   * Subscribe to the FCM topics defined by the TOPICS constant
   */
  private void subscribeTopics() {
    // TOPICS holds a single entry, so this subscribes to global only.
    for (String topic : TOPICS) {
      FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }
  }
}
