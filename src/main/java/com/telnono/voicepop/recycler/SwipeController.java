/*
 * Tracks the offset of the row being swiped and records the uncovered strip as a rectangle, which
 * onDraw paints red with a centred Delete label. ItemTouchHelper calls getMovementFlags,
 * onChildDraw and onSwiped. onDraw is a plain method, so its owner has to call it with the list's
 * canvas.
 */
package com.telnono.voicepop.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telnono.voicepop.utils.AndroidUtils;

/**
 * Swiping a row to the right reveals a delete action on its left (onLeftClicked), swiping it to
 * the left reveals one on its right (onRightClicked); a full swipe runs that action.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final SwipeControllerActions actions;
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null when no row is offset; set on each onChildDraw and cleared when a swipe completes.
     */
    private RectF buttonInstance;

    public SwipeController(SwipeControllerActions actions, Context context) {
        this.actions = actions;
        buttonPaint.setColor(Color.parseColor("#E53935"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 16dp converted to pixels for the screen's density.
        textPaint.setTextSize(AndroidUtils.pxFromDp(context, 16));
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions, so rows cannot be reordered; both horizontal swipes are enabled.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        buttonInstance = null;
        // A right swipe uncovers the left side, hence onLeftClicked; any other direction is
        // treated as a left swipe.
        if (direction == ItemTouchHelper.RIGHT) {
            actions.onLeftClicked(viewHolder.getAdapterPosition());
        } else {
            actions.onRightClicked(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (dX > 0) {
            // Example: a row spanning 0 to 1080 dragged 200px right gives a strip from 0 to 200;
            // dragged 200px left, it gives 880 to 1080.
            buttonInstance = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());
        } else if (dX < 0) {
            buttonInstance = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            buttonInstance = null;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Paints the delete action behind the row being swiped.
     */
    public void onDraw(Canvas c) {
        if (buttonInstance == null) {
            return;
        }
        c.drawRect(buttonInstance, buttonPaint);
        // Subtracting half of descent plus ascent (ascent is negative) moves the baseline so that
        // the text sits centred vertically.
        c.drawText("Delete", buttonInstance.centerX(), buttonInstance.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
