/*
 * Pairs the sign-in screen with its presenter: the presenter reports one of four outcomes to the
 * view, and the view forwards user actions back as requests.
 */
package com.dravabex.sylvain.pimpmywall.signin;

interface SignInUpContract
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

        void requestUserLogin();
        void requestUserNameSave(String username);
    }
}
