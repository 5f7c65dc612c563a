/*
 * Shows a confirmation dialog with no title for deleting the user's account. Its OK button asks a
 * presenter, attached in onCreate and detached in onDestroy, to delete. The presenter then calls
 * back into the View methods: they show the loading view, report an error in a toast, or on
 * success dismiss the dialog and relaunch the app in a new task.
 */
package com.dravabex.sylvain.pimpmywall.settings.deleteaccount;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.view.LoadingView;

/**
 * Dialog to delete the account of current user.
 *
 */
public class DeleteAccountDialog extends DialogFragment implements DeleteAccountContract.View {

    // TAG
    public static final String TAG = "DeleteAccountDialog";

    // UI
    private LoadingView loadingView;

    // Presenter
    private DeleteAccountContract.Presenter presenter;

    public static DeleteAccountDialog newInstance() {
        return new DeleteAccountDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each dialog instance gets its own presenter, attached at once, since deleteAccount calls
        // into the view immediately when OK is pressed.
        this.presenter = new DeleteAccountPresenter(getContext());
        this.presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching makes the presenter drop callbacks that arrive after this dialog is destroyed.
        this.presenter.detachView(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getCustomView());
        return dialog;
    }

    private View getCustomView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_account, null);

        // Cancel button
        view.findViewById(R.id.delete_account_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // OK button
        view.findViewById(R.id.delete_account_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteAccount();
            }
        });

        // Loading view
        this.loadingView = view.findViewById(R.id.loading_view);

        return view;
    }

    /* ********************************************
     *        DeleteAccountContract.View
     ******************************************** */

    @Override
    public void displayLoading() {
        this.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayAccountDeleted() {
        this.loadingView.setVisibility(View.GONE);
        dismiss();

        // Restart the app
        Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
    }

    @Override
    public void displayError(String errorMessage) {
        // The dialog stays open after an error, so the user can press OK again or cancel.
        this.loadingView.setVisibility(View.GONE);
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }
}
