/*
 * A plain view that fills a basic_green rectangle from its left edge, with a width proportional to
 * progress. setProgress stores the value and invalidates, so onDraw repaints.
 */
package com.telnono.voicepop.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.telnono.voicepop.R;

public class SimpleProgressView extends View {
    float progress;
    Paint paint;
    int width;
    int height;

    public SimpleProgressView(Context context) {
        super(context);
        init(context);
    }

    public SimpleProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.basic_green));
    }

    /**
     * progress is a fraction of the width, so 0.5 on a view 300 px wide fills 150 px. Values above
     * 1 draw past the right edge.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for onDraw. Both are 0 until the first size change, so nothing is drawn before
        // then.
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, width * progress, height, paint);
    }
}
