/*
 * Caps an EditText's text at a fixed number of characters: after each edit, anything past the
 * limit is cut off and the field shows the given error message.
 */
package com.dravabex.sylvain.pimpmywall.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class LimitAndDisplayErrorWatcher implements TextWatcher {

    private EditText editText = null;
    private String errorMessage;
    private int maximumCharacters = 0;

    public LimitAndDisplayErrorWatcher(int maximumCharacters, String errorMessage, EditText editText) {
        this.maximumCharacters = maximumCharacters;
        this.errorMessage = errorMessage;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Nothing to do.
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Nothing to do.
    }

    /**
     * Example with a limit of 5: typing into "abcde" to get "abcdef" deletes the range 5 to 6, so
     * the text becomes "abcde" again and the error is set. The delete calls this method again, but
     * the length then equals the limit, so the second call changes nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Too much character entered ?
        if (editable.toString().length() > maximumCharacters) {
            // Delete all character entered after the maximum allowed !
            editable.delete(maximumCharacters, editable.toString().length());
            // Inform the user.
            editText.setError(errorMessage);
        }
    }
}
