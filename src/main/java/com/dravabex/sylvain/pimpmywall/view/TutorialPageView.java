/*
 * One tutorial page that inflates its layout and shows a title string passed through setContent;
 * it holds no other state.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.R;

public class TutorialPageView extends FrameLayout {

    private static final String TAG = TutorialPageView.class.getSimpleName();

    private TextView titleTextView;

    public TutorialPageView(@NonNull Context context) {
        super(context);

        initialize(context);
    }

    public TutorialPageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public TutorialPageView(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    /**
     * Each constructor calls this, so titleTextView is set before setContent can be used on any
     * instance.
     */
    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.tutorial_page_view, this);

        titleTextView = findViewById(R.id.title_textview);
    }

    /**
     * Replaces the title on each call; the view stores no copy of the string beyond the TextView's
     * own text.
     */
    public void setContent(String title) {
        titleTextView.setText(title);
    }
}
