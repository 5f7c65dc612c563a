/*
 * Shows a text field for an image URL and reports its text to a listener only when the keyboard's
 * Done action is pressed, not on each keystroke; setUrl fills the field from outside without
 * notifying the listener.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravabex.sylvain.pimpmywall.R;

public class EditProfileHeaderView extends FrameLayout {

    private TextView urlTextView;
    private Listener listener;

    public EditProfileHeaderView(Context context) {
        super(context);
        initialize(context);
    }

    public EditProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EditProfileHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * All three constructors route here, so the layout is inflated and the field is found before
     * setUrl or any editor action can run.
     */
    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.edit_profile_header_view, this);

        urlTextView = findViewById(R.id.image_url_edittext);
        urlTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed by returning true even when no listener is set; any other
                // action returns false so the text field applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (listener != null) {
                        listener.onUrlChanged(urlTextView.getText().toString());
                    }

                    return true;
                }

                return false;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        urlTextView.setText(url);
    }

    public interface Listener {

        void onUrlChanged(String url);
    }
}
