/*
 * Decides what the sign-in screen shows after asking UserProvider for the logged-in user, and
 * saves a chosen username through DataManager. Failed login attempts and unsuccessful save
 * responses are retried against one shared counter before an error reaches the view. The view
 * reference is nulled on detach, so every callback checks it before use.
 */
package com.dravabex.sylvain.pimpmywall.signin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;

public class SignInUpPresenter implements SignInUpContract.Presenter
{
    private static final String TAG = SignInUpPresenter.class.getSimpleName();
    /**
     * Cap compared against userRetry: a failure seen at count 0 or 1 triggers a new attempt, and a
     * failure seen at count 2 or more is shown to the user.
     */
    private static final int MAX_USER_RETRY = 2;

    private final Context context;
    private SignInUpContract.View view;
    /**
     * Shared by login and username-save retries and reset only by attachView, so retries spent on
     * login reduce those left for a save.
     */
    private int userRetry;

    public SignInUpPresenter(Context context)
    {
        this.context = context;
    }

    @Override
    public void attachView(SignInUpContract.View view)
    {
        this.view = view;
        userRetry = 0;
    }

    @Override
    public void detachView(SignInUpContract.View view)
    {
        // Clears the reference only when the detaching view is the attached one, so a stale view
        // cannot detach a newer one.
        if (this.view == view)
        {
            this.view = null;
        }
    }

    @Override
    public void requestUserLogin()
    {
        Log.d(TAG, "requestUserLogin");

        UserProvider.getInstance().logUserIn(context, new UserProvider.Listener()
        {
            @Override
            public void onUserLoggedIn(User currentUser)
            {
                if (view != null)
                {
                    // An empty or null username means the account exists but still needs a name,
                    // so the form is requested instead of finishing.
                    if (TextUtils.isEmpty(currentUser.getUserName()))
                    {
                        view.displayUsernameRequested();
                    }
                    else
                    {
                        view.displayUserLoggedIn();
                    }
                }
            }

            @Override
            public void onUserLoggedOut()
            {

            }

            @Override
            public void onNoFirebaseUser()
            {
                if (view != null)
                {
                    view.displaySignInUp();
                }
            }

            @Override
            public void onError(int responseCode)
            {
                // Each error re-issues the whole login request; the counter is raised after the
                // retry call, not before it.
                if (userRetry < MAX_USER_RETRY)
                {
                    requestUserLogin();
                }
                else
                {
                    if (view != null)
                    {
                        view.displayError(ErrorFactory.getErrorFromCode(responseCode, context));
                    }
                }

                userRetry++;
            }

            @Override
            public void onError(String errorMessage)
            {
                if (userRetry < MAX_USER_RETRY)
                {
                    requestUserLogin();
                }
                else
                {
                    if (view != null)
                    {
                        view.displayError(errorMessage);
                    }
                }

                userRetry++;
            }

            @Override
            public void onAccountDeleted()
            {

            }
        });
    }

    @Override
    public void requestUserNameSave(final String username)
    {
        // With no stored user there is nothing to update, so the request is dropped without
        // telling the view.
        User currentUser = UserProvider.getInstance().getUser(context);
        if (currentUser == null)
        {
            return;
        }

        // Copies every field of the current user and replaces only the username.
        User newUser = new User(currentUser.getUserId(), currentUser.getEmail(), currentUser.getPassword(), username, currentUser.getImageUrl());

        DataManager.getInstance().sendEditUser(newUser, new DataManager.DataRequestListener()
        {
            @Override
            public void onResponse(Object response)
            {
                // Relies on sendEditUser delivering an EmptyEnvelope; any other type would throw
                // ClassCastException here.
                EmptyEnvelope newUserEnvelope = (EmptyEnvelope) response;
                if (newUserEnvelope.isSuccess())
                {
                    if (view != null)
                    {
                        view.displayUserLoggedIn();
                    }
                }
                else
                {
                    // An unsuccessful status is retried with the same username; once the cap is
                    // reached, the envelope status is turned into a message.
                    if (userRetry < MAX_USER_RETRY)
                    {
                        requestUserNameSave(username);
                    }
                    else if (view != null)
                    {
                        view.displayError(ErrorFactory.getErrorFromCode(newUserEnvelope.getStatus(), context));
                    }

                    userRetry++;
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                // Transport errors are shown at once and do not use the retry counter.
                if (view != null)
                {
                    view.displayError(errorMessage);
                }
            }
        });
    }
}
