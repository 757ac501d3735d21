package com.telnono.voicepop.dialogs;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * While enabled, keeps the content view's bottom padding equal to the soft keyboard's height, so
 * a bottom sheet's content stays above the keyboard.
 */
class KeyboardUtil {

    private final View decorView;
    private final View contentView;

    /**
     * Kept in a field, so disable removes the same listener that enable added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            decorView.getWindowVisibleDisplayFrame(visible);
            // With a 2000 px screen and a visible frame ending at 1200, the padding becomes 800.
            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            // The part of the screen below the visible frame is the keyboard; an empty frame (the
            // window not laid out yet) means no keyboard.
            int keyboardHeight = visible.isEmpty() ? 0 : Math.max(0, screenHeight - visible.bottom);
            // Set only on a change, because setPadding asks for a new layout, which calls this
            // listener again.
            if (contentView.getPaddingBottom() != keyboardHeight) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), keyboardHeight);
            }
        }
    };

    KeyboardUtil(Activity activity, View contentView) {
        this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
    }

    void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }
}
