/*
 * A white, vertically stacked, centered container that inflates the loading layout into itself; it
 * has no state or methods beyond construction.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dravabex.sylvain.pimpmywall.R;

public class LoadingView extends LinearLayout {

    /**
     * The shorter constructors chain into the three-argument one, so initialize runs once
     * whichever constructor is used.
     */
    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.view_loading, this);

        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        // Gravity centers the inflated content within this view both ways.
        setGravity(Gravity.CENTER);
    }
}
