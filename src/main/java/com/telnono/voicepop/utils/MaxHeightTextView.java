/*
 * A text view that tells a registered callback, on attach and after each layout pass, whether its
 * height has reached getMaxHeight(). Nothing is reported until setOnSizeChanged supplies a
 * callback.
 */
package com.telnono.voicepop.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MaxHeightTextView extends AppCompatTextView {

    private Callback<Boolean> onSizeChanged;

    public MaxHeightTextView(Context context) {
        super(context);
    }

    public MaxHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSizeChanged(Callback<Boolean> onSizeChanged) {
        this.onSizeChanged = onSizeChanged;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (onSizeChanged == null) {
            return;
        }

        // Uses the height from the most recent layout. onLayout reports again whenever layout
        // runs.
        boolean isLargerThanMax = getHeight() >= getMaxHeight();
        onSizeChanged.callback(isLargerThanMax);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(onSizeChanged == null) {
            return;
        }
        // The distance between top and bottom is the laid-out height. The callback fires on every
        // layout, even when changed is false.
        boolean isLargerThanMax = Math.abs(top - bottom) >= getMaxHeight();
        onSizeChanged.callback(isLargerThanMax);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
