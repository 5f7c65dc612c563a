package com.dravabex.sylvain.pimpmywall.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.UserEnvelope;
import com.dravabex.sylvain.pimpmywall.utils.PackageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager to get authenticated user and token, refresh User data and token
 */
public class UserProvider {

    private static final String TAG = UserProvider.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call. Every caller then shares the user,
     * firebaseUser and token held below.
     */
    private static UserProvider instance;
    /**
     * Stays null until getUserFromBackend receives a successful envelope.
     */
    private User user;
    private FirebaseUser firebaseUser;
    /**
     * Firebase ID token set by the logUserIn and refreshToken callbacks. It stays null until the
     * first token arrives.
     */
    private String firebaseToken;

    public static UserProvider getInstance() {
        if (instance == null) {
            instance = new UserProvider();
        }
        return instance;
    }

    private UserProvider() {
    }

    @Nullable
    public User getUser(@NonNull Context context) {
        // With no user loaded, the app is restarted. After that call the field is still returned,
        // so callers can get null.
        if (user == null) {
            PackageUtils.restartApp(context);
        }
        return user;
    }

    /**
     * @return User backend token
     */
    @Nullable
    public String getUserToken() {
        return firebaseToken;
    }

    /**
     * @return User id
     */
    @Nullable
    public String getUserId(@NonNull Context context) {
        if (user != null) {
            return user.getUserId();
        } else {
            // Falls back to the id that getUserFromBackend saved. This lets the id be read before
            // user data is reloaded. An empty preference is returned as null.
            String sharedPrefUserId = PreferencesManager.getInstance(context).getPref(PreferencesManager.PREF_USER_ID, "");
            if (TextUtils.isEmpty(sharedPrefUserId)) {

                return null;
            } else {
                return sharedPrefUserId;
            }
        }
    }

    public void refreshToken() {
        // Reads the current Firebase user each time. Nothing happens when nobody is signed in.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // With forceRefresh false, Firebase returns the cached token unless it has expired.
            firebaseUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    // Store the new Firebase Id token; a failed fetch keeps the previous one
                    if (task.isSuccessful()) firebaseToken = task.getResult().getToken();
                }
            });
        }
    }

    /**
     * Reload user data from the backend
     */
    public void refreshUserData(@NonNull Context context) {
        getUserFromBackend(context, null);
    }

    /**
     * Called when user is logged successfully to firebase
     * Gets firebase token and get backend user data
     * Callback to indicate that the user is logged to UI
     * @param context current context
     * @param listener provide what to do with the user once logged
     */
    public void logUserIn(@NonNull final Context context , @NonNull final Listener listener) {
        Log.d(TAG, "logUserIn");
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser == null) {
            Log.i(TAG, "firebase user is null");
            listener.onNoFirebaseUser();
        } else {
            // The backend user is only requested once a non-null token has been stored in
            // firebaseToken.
            firebaseUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (!task.isSuccessful()) {
                        listener.onError(ErrorFactory.ERROR_CODE_UNKNOWN);
                        return;
                    }
                    GetTokenResult getTokenResult = task.getResult();
                    if (getTokenResult != null) {
                        firebaseToken = getTokenResult.getToken();
                        if (firebaseToken != null) {
                            Log.i(TAG, "firebase token received");
                            UserProvider.this.getUserFromBackend(context, listener);
                        } else {
                            Log.i(TAG, "firebase token is null");
                            listener.onNoFirebaseUser();
                        }
                    }
                }
            });
        }
    }

    /**
     * Clear stored data and log out user
     */
    public void logUserOut(@NonNull final Context context, @Nullable final Listener listener) {
        // Log out firebase
        AuthUI.getInstance()
                .signOut(context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Called on completion of the sign-out task, whether or not it succeeded.
                        if (listener != null) listener.onUserLoggedOut();
                    }
                });
        // Unregister push token then clear pref
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String firebaseMessagingToken = instanceIdResult.getToken();
                unregisterPushToken(firebaseMessagingToken);
                PreferencesManager.getInstance(context).clear();
                user = null;
                firebaseToken = null;
            }
        });
    }

    /**
     * @param context Context to use
     * @return recent friends list ordered by last use
     */
    public List<Friend> getRecentFriends(Context context) {
        // The result follows the order of the recent ids list, most recent first. Ids with no
        // matching friend are skipped. The list is empty while no user is loaded.
        LinkedList<String> recentFriendsIdList = getRecentUsersIds(context);
        List<Friend> recentFriendsList = new ArrayList<>();
        // Get each friend data using recent friends id list
        if (user != null && user.getFriends() != null) {
            for (String id : recentFriendsIdList) {
                for (Friend friend : user.getFriends()) {
                    if (friend.getUserId().equals(id)) {
                        recentFriendsList.add(friend);
                        break;
                    }
                }
            }
        }
        return recentFriendsList;
    }

    private LinkedList<String> getRecentUsersIds(Context context) {
        Gson gson = new Gson();
        String jsonRecentUsersList = PreferencesManager.getInstance(context).getPref(PreferencesManager.PREF_RECENT_USERS_LIST, "");
        if (!jsonRecentUsersList.equals("")) {
            // The preference holds the JSON array written by saveRecentUsers. An empty preference
            // means no recent users yet.
            return gson.fromJson(jsonRecentUsersList, LinkedList.class);
        } else {
            return new LinkedList<>();
        }
    }

    private void saveRecentUsers(List<String> userIdList, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(userIdList);
        PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_RECENT_USERS_LIST, json);
    }


    /**
     * Add a user to the recent user list
     * @param userId userId to add
     * @param context Context to use
     */
    public void addRecentUser(final String userId, Context context) {
        // Moves the id to the front without duplicating it. For example, [b, a] plus a gives [a,
        // b], and [b, a] plus c gives [c, b, a].
        LinkedList<String> recentUserIdList = getRecentUsersIds(context);
        // If user already exist in the list, remove it to position him on the top
        if (recentUserIdList.contains(userId)) {
            // remove takes out only the first match. This is enough because this method never
            // stores an id twice.
            recentUserIdList.remove(userId);
        }
        recentUserIdList.addFirst(userId);
        saveRecentUsers(recentUserIdList, context);
    }


    /**
     * Delete user account
     * Preferences are cleared and user log out
     * @param context current context
     * @param listener to call callbacks onAccountDeleted() and onError()
     */
    public void deleteAccount(@NonNull final Context context, @Nullable final Listener listener) {
        // The backend account is deleted first. The Firebase account is only deleted after a
        // successful backend response. On failure the listener gets the status or message and
        // Firebase is left untouched.
        DataManager.getInstance().postDeleteAccount(new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object object) {
                EmptyEnvelope emptyEnvelope = (EmptyEnvelope) object;
                if (emptyEnvelope.isSuccess()) {
                    UserProvider.this.deleteAuthUIAccount(context, listener);
                } else {
                    if (listener != null) listener.onError(emptyEnvelope.getStatus());
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) listener.onError(message);
            }
        });
    }

    /**
     * Delete user account using firebase AuthUI.delete method
     * @param context current context
     * @param listener to call callbacks onAccountDeleted() and onError()
     */
    private void deleteAuthUIAccount(@NonNull final Context context, @Nullable final Listener listener) {
        AuthUI.getInstance()
                .delete(context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            if (listener != null) listener.onError(ErrorFactory.ERROR_CODE_AUTH);
                            return;
                        }
                        // Account effectively deleted
                        // Clear everything and go back to login
                        logUserOut(context, null);
                        if (listener != null) listener.onAccountDeleted();
                    }
                });
    }

    /**
     * Delete user account using firebase FirebaseAuth.getInstance().getCurrentUser().delete() method
     * @param listener to call callbacks onAccountDeleted() and onError()
     */
    private void deleteFirebaseAccount(@Nullable final Listener listener) {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseUser.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // User account successfully deleted, return to the login screen
                            if (listener != null) listener.onAccountDeleted();
                        } else {
                            if (listener != null) listener.onError(ErrorFactory.ERROR_CODE_UNKNOWN);
                        }
                    }
                });
    }

    /**
     * Get user data from the backend and save it
     * Send a callback to the listener when the data is retrieved
     *
     * @param context  Context to use
     * @param listener use callback onUserLoggedIn(User user)
     */
    private void getUserFromBackend(@NonNull final Context context, @Nullable final Listener listener) {
        Log.d(TAG, "getUserFromBackend");
        DataManager.getInstance().getUser(new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object object) {
                UserEnvelope userEnvelope = (UserEnvelope) object;
                if (userEnvelope.isSuccess()) {
                    user = userEnvelope.getData();
                    // Persisting the id lets getUserId answer when the in-memory user is null.
                    PreferencesManager.getInstance(context).savePref(PreferencesManager.PREF_USER_ID, user.getUserId());
                    Log.i(TAG, "Get user from backend : SUCCESS : " + user.toString());
                    if (listener != null) listener.onUserLoggedIn(user);
                } else {
                    Log.w(TAG, "Get user from backend : ERROR : " + userEnvelope.getStatus());
                    if (listener != null) listener.onError(userEnvelope.getStatus());
                }
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "Get user from backend : ERROR : " + message);
                if (listener != null) listener.onError(message);
            }
        });
    }

    private void unregisterPushToken(String token) {
        // The result of the unregister call is ignored.
        DataManager.getInstance().unRegisterDevice(token, null);
    }


    /**
     * onError(int) carries a backend envelope status. onError(String) carries a request error
     * message.
     */
    public interface Listener {
        void onUserLoggedIn(User user);

        void onUserLoggedOut();

        void onNoFirebaseUser();

        void onAccountDeleted();

        void onError(int status);

        void onError(String message);
    }

}
