/*
 * Holds an error message plus an optional labelled action to run in response.
 */
package com.dravabex.sylvain.pimpmywall.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FormattedError {
    private String errorMessage;
    private String actionName;
    private Runnable action;

    public FormattedError(@NonNull String errorMessage) {
        this(errorMessage, null, null);
    }

    public FormattedError(@NonNull String errorMessage, @Nullable String actionName, @Nullable Runnable action) {
        this.errorMessage = errorMessage;
        this.actionName = actionName;
        this.action = action;
    }

    @NonNull
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getActionName() {
        return actionName;
    }

    @Nullable
    public Runnable getAction() {
        return action;
    }

    /**
     * Requires both the label and the Runnable to be non-null. Either one alone counts as no
     * action, so ErrorSnackBar never shows a button missing its text or its handler.
     */
    public boolean hasAction() {
        return action != null && actionName != null;
    }
}
