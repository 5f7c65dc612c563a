/*
 * Asks the system's input method service to close the soft keyboard tied to the given view's
 * window, and does nothing when that service lookup returns null.
 */
package com.dravabex.sylvain.searchimagepicker.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{
    /**
     * Hides the soft keyboard shown for the given view's window.
     */
    public static void hideKeyboardFrom(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
