/*
 * Builds an AlertDialog from the fragment's argument Bundle and sends each button press to one
 * listener. The createInstance factories store the title, message, button texts and, in the
 * six-argument form, both button colours in the arguments. onCreateDialog reads the texts back,
 * onStart colours the buttons once they exist, and onButtonPressed passes the press on, preferring
 * a target fragment over the host activity. Because everything lives in the arguments rather than
 * in fields, the dialog is rebuilt with the same content when the fragment is recreated.
 */
package com.dravabex.sylvain.pimpmywall.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Dialog with a title, a message, a positive button and an optional negative one. A button
 * answers the target fragment through onActivityResult(targetRequestCode, RESULT_POSITIVE or
 * RESULT_NEGATIVE, null) when one is set, otherwise the host activity if it implements
 * SimpleFragmentListener. Listeners dismiss the dialog themselves.
 */
public class SimpleDialogFragment extends DialogFragment {

    /**
     * Result codes given to the target fragment's onActivityResult; the negative one is 0, the
     * same value as Activity.RESULT_CANCELED.
     */
    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NEGATIVE = 0;

    /**
     * Keys of the argument Bundle; each one is read back in onCreateDialog or onStart.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_TEXT = "ARG_POSITIVE_TEXT";
    private static final String ARG_NEGATIVE_TEXT = "ARG_NEGATIVE_TEXT";
    /**
     * Colour ints (not resource ids), only present when the caller gave them.
     */
    private static final String ARG_POSITIVE_COLOR = "ARG_POSITIVE_COLOR";
    private static final String ARG_NEGATIVE_COLOR = "ARG_NEGATIVE_COLOR";

    public static SimpleDialogFragment createInstance(String title, String message, String positiveText) {
        return createInstance(title, message, positiveText, null);
    }

    /**
     * A null negativeText shows no negative button.
     */
    public static SimpleDialogFragment createInstance(String title, String message, String positiveText, String negativeText) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_TEXT, positiveText);
        args.putString(ARG_NEGATIVE_TEXT, negativeText);
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static SimpleDialogFragment createInstance(String title, String message, String positiveText, String negativeText,
                                                      int positiveColor, int negativeColor) {
        // Reuses the four-argument factory, then adds both colours to the Bundle it set, so
        // onStart always finds ARG_POSITIVE_COLOR and ARG_NEGATIVE_COLOR together.
        SimpleDialogFragment dialogFragment = createInstance(title, message, positiveText, negativeText);
        dialogFragment.getArguments().putInt(ARG_POSITIVE_COLOR, positiveColor);
        dialogFragment.getArguments().putInt(ARG_NEGATIVE_COLOR, negativeColor);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonPressed(true);
                    }
                });
        // A negative button is added only when a negative text was stored; the three-argument
        // factory stores null, which gives a one-button dialog.
        if (args.getString(ARG_NEGATIVE_TEXT) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onButtonPressed(false);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown.
        AlertDialog dialog = (AlertDialog) getDialog();
        Bundle args = getArguments();
        // getDialog is null when the fragment is not shown as a dialog. Checking only the positive
        // key is enough because the one factory that stores colours stores both.
        if (dialog != null && args.containsKey(ARG_POSITIVE_COLOR)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(args.getInt(ARG_POSITIVE_COLOR));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(args.getInt(ARG_NEGATIVE_COLOR));
        }
    }

    private void onButtonPressed(boolean positive) {
        Fragment targetFragment = getTargetFragment();
        // A target fragment wins over the activity, and with neither the press reaches no
        // listener. The Intent data is always null, so only the result code tells the buttons
        // apart: a positive press gives resultCode 1.
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), positive ? RESULT_POSITIVE : RESULT_NEGATIVE, null);
        } else if (getActivity() instanceof SimpleFragmentListener) {
            SimpleFragmentListener listener = (SimpleFragmentListener) getActivity();
            if (positive) {
                listener.onPositiveButtonPressed(this);
            } else {
                listener.onNegativeButtonPressed(this);
            }
        }
    }

    /**
     * Receives the fragment itself, so an activity that shows several of these dialogs can tell
     * which one answered.
     */
    public interface SimpleFragmentListener {
        void onPositiveButtonPressed(SimpleDialogFragment dialog);

        void onNegativeButtonPressed(SimpleDialogFragment dialog);
    }
}
