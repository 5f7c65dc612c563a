/*
 * Pairs the splash screen with its presenter: one routing request goes from the view, and one of
 * four outcomes comes back from the presenter.
 */
package com.dravabex.sylvain.pimpmywall.splashscreen;

interface SplashScreenContract
{
    interface View
    {
        void displayUserLoggedIn();
        void displaySignInUp();
        void displayUsernameRequested();
        void displayError(String errorMessage);
    }

    interface Presenter
    {
        void attachView(View view);
        void detachView(View view);

        void requestUserRouting();
    }
}
