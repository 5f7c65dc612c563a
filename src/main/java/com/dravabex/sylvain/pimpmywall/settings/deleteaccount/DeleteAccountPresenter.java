/*
 * Runs account deletion for one attached View. deleteAccount shows loading at once, then hands the
 * request to the UserProvider singleton. Only three of its listener callbacks are used: the two
 * error forms and the success case. Each is posted to the handler and passed on only if a view is
 * still attached when it runs.
 */
package com.dravabex.sylvain.pimpmywall.settings.deleteaccount;

import android.content.Context;
import android.os.Handler;

import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;

import io.reactivex.annotations.NonNull;

/**
 * Presenter for {@link DeleteAccountDialog}
 *
 */
public class DeleteAccountPresenter implements DeleteAccountContract.Presenter {

    private Context context;
    private DeleteAccountContract.View view;
    /**
     * Created with no Looper argument, this handler is bound to the thread that builds the
     * presenter, which is the main thread in the dialog's onCreate, so the posted runnables run
     * there.
     */
    private Handler mainThreadHandler = new Handler();

    public DeleteAccountPresenter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void attachView(DeleteAccountContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView(DeleteAccountContract.View view) {
        // Only the currently attached view is cleared, so a detach from an older view cannot
        // unhook a newer one.
        if (this.view == view) {
            this.view = null;
        }
    }

    /* ********************************************
     *        DeleteAccountContract.Presenter
     ******************************************** */

    @Override
    public void deleteAccount() {
        // Called synchronously, so a view must already be attached when deleteAccount runs.
        this.view.displayLoading();

        UserProvider.getInstance().deleteAccount(context, new UserProvider.Listener() {

            @Override
            public void onError(final int errorStatus) {
                // The view is checked inside the runnable and not before posting, because it may
                // be detached between the callback and the runnable running.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            // Numeric error statuses are turned into a readable message using the
                            // context; string errors are shown as they arrive.
                            view.displayError(ErrorFactory.getErrorFromCode(errorStatus, context));
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.displayError(error);
                        }
                    }
                });
            }

            @Override
            public void onAccountDeleted() {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.displayAccountDeleted();
                        }
                    }
                });
            }

            // Login-state events belong to the shared listener type and have no bearing on
            // deletion.
            @Override
            public void onUserLoggedIn(User user) {
                // nothing to do
            }

            @Override
            public void onUserLoggedOut() {
                // nothing to do
            }

            @Override
            public void onNoFirebaseUser() {
                // nothing to do
            }
        });
    }
}
