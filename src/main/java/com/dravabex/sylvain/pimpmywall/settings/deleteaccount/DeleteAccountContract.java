/*
 * Declares the two sides of the delete-account screen: a View that shows loading, success or an
 * error, and a Presenter that a View attaches to and triggers.
 */
package com.dravabex.sylvain.pimpmywall.settings.deleteaccount;

public interface DeleteAccountContract {

    interface View {

        void displayLoading();

        void displayAccountDeleted();

        void displayError(String errorMessage);
    }

    interface Presenter {

        void attachView(DeleteAccountContract.View view);

        void detachView(DeleteAccountContract.View view);

        void deleteAccount();
    }
}
