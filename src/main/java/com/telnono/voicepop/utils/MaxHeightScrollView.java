/*
 * A NestedScrollView whose measured height never exceeds maxHeight pixels, so taller content
 * scrolls inside it. The limit comes from the scroll_max_height attribute or a 200 dp default and
 * is applied on every measure pass.
 */
package com.telnono.voicepop.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import com.telnono.voicepop.R;

public class MaxHeightScrollView extends NestedScrollView {

    public static final int DEFAULT_MAX_HEIGHT = 200;

    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = (int) AndroidUtils.pxFromDp(context, DEFAULT_MAX_HEIGHT);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, where maxHeight stays 0.
        if (!this.isInEditMode()) {
            init(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!this.isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // Reads scroll_max_height, falling back to the default converted from dp to pixels.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_scroll_max_height, (int)AndroidUtils.pxFromDp(context, DEFAULT_MAX_HEIGHT));
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec with AT_MOST maxHeight, so any larger height the
        // parent offers is ignored. For example, with maxHeight 400 the view measures at most 400
        // px tall.
        int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
