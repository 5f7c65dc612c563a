/*
 * Row view for one suggestion: a vertical LinearLayout that inflates the suggestion item layout
 * into itself and shows one string in that layout's text view. All three constructors chain to the
 * last one, so initialize runs exactly once whichever constructor is used.
 */
package com.dravabex.sylvain.searchimagepicker.dialog.suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dravabex.sylvain.searchimagepicker.R;

public class SuggestionItemView extends LinearLayout {

    private TextView resultTextView;

    public SuggestionItemView(Context context) {
        this(context, null);
    }

    public SuggestionItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestionItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Relies on resultTextView being set by initialize, which every constructor guarantees; the
     * adapter calls this on each bind.
     */
    public void setViewModel(String viewModel) {
        resultTextView.setText(viewModel);
    }

    private void initialize(Context context) {
        // The layout is inflated with this view as the parent, so its contents become children of
        // the row itself.
        LayoutInflater.from(context).inflate(R.layout.sip_item_suggestion, this);
        resultTextView = findViewById(R.id.result_textview);
        setOrientation(VERTICAL);
    }
}
