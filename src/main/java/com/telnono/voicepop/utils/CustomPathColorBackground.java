package com.telnono.voicepop.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telnono.voicepop.R;

/**
 * The list's coloured header: a shape over the full width whose bottom edge runs from the
 * bottom-left corner (a y position in px) to the bottom-right one.
 */
public class CustomPathColorBackground extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float bottomLeft;
    private float bottomRight;

    /**
     * Only the two-argument constructor exists, so the view is made from a layout.
     */
    public CustomPathColorBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.basic_green));
    }

    public void setBottomLeft(float bottomLeft) {
        this.bottomLeft = bottomLeft;
        invalidate();
    }

    public void setBottomRight(float bottomRight) {
        this.bottomRight = bottomRight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One Path is reused and rebuilt on each draw, so no path is created per frame.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), bottomRight);
        // E.g. bottomLeft 300 and bottomRight 200 draw an edge rising to the right; both 0 draw
        // nothing.
        path.lineTo(0, bottomLeft);
        path.close();
        canvas.drawPath(path, paint);
    }
}
