/*
 * Wraps a Material Snackbar built from a FormattedError. It adds an action button that runs the
 * error's Runnable only when the error has both a label and an action.
 */
package com.dravabex.sylvain.pimpmywall.error;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

public class ErrorSnackBar {

    private Snackbar snackbar;

    /**
     * length takes a Snackbar duration such as Snackbar.LENGTH_LONG, and nothing appears until
     * show is called on the result.
     */
    public static ErrorSnackBar make (@NonNull View view, @NonNull final FormattedError error, int length) {
        ErrorSnackBar errorSnackBar = new ErrorSnackBar();
        errorSnackBar.snackbar = Snackbar.make(view, error.getErrorMessage(), length);

        if (error.hasAction()) {
            errorSnackBar.snackbar.setAction(error.getActionName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    error.getAction().run();
                }
            });
        }

        return errorSnackBar;
    }

    public void show() {
        snackbar.show();
    }
}
