/*
 * Routes the user at startup by asking UserProvider to log in and mapping the result onto the
 * splash view. Unlike the sign-in presenter, it makes a single attempt and sends any error
 * straight to the view.
 */
package com.dravabex.sylvain.pimpmywall.splashscreen;

import android.content.Context;
import android.text.TextUtils;

import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;

public class SplashScreenPresenter implements SplashScreenContract.Presenter
{
    private static final String TAG = SplashScreenPresenter.class.getSimpleName();

    private final Context context;
    private SplashScreenContract.View view;

    public SplashScreenPresenter(Context context)
    {
        this.context = context;
    }

    @Override
    public void attachView(SplashScreenContract.View view)
    {
        this.view = view;
    }

    @Override
    public void detachView(SplashScreenContract.View view)
    {
        if (this.view == view)
        {
            this.view = null;
        }
    }

    @Override
    public void requestUserRouting()
    {
        UserProvider.getInstance().logUserIn(context, new UserProvider.Listener()
        {
            @Override
            public void onUserLoggedIn(User currentUser)
            {
                // An empty or null username sends the user to the username form; a named user goes
                // on to the logged-in path.
                if (TextUtils.isEmpty(currentUser.getUserName()))
                {
                    if (view != null)
                    {
                        view.displayUsernameRequested();
                    }
                }
                else
                {
                    registerUserToPush();
                }
            }

            @Override
            public void onUserLoggedOut()
            {

            }

            @Override
            public void onNoFirebaseUser()
            {
                // With no Firebase user, the view is sent to the sign-in screen.
                if (view != null)
                {
                    view.displaySignInUp();
                }
            }

            // Numeric codes are turned into a message by ErrorFactory; the view's snackbar retry
            // issues a fresh routing request.
            @Override
            public void onError(int responseCode)
            {
                if (view != null)
                {
                    view.displayError(ErrorFactory.getErrorFromCode(responseCode, context));
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                if (view != null)
                {
                    view.displayError(errorMessage);
                }
            }

            @Override
            public void onAccountDeleted()
            {

            }
        });
    }

    /**
     * Only forwards to displayUserLoggedIn; the view itself starts the push registration service.
     */
    private void registerUserToPush()
    {
        if (view != null)
        {
            view.displayUserLoggedIn();
        }
    }
}
