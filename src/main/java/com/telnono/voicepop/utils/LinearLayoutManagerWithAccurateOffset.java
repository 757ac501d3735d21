package com.telnono.voicepop.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * A vertical scroll offset that stays right when rows have different heights: the height of every
 * row laid out so far is remembered, and the offset sums the heights above the first visible row.
 */
public class LinearLayoutManagerWithAccurateOffset extends LinearLayoutManager {

    /**
     * Adapter position to height in px; entries are only overwritten, so a height is current only
     * from its last layout.
     */
    private final Map<Integer, Integer> childHeights = new HashMap<>();

    public LinearLayoutManagerWithAccurateOffset(Context context) {
        super(context);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only children laid out now are recorded.
            childHeights.put(getPosition(child), child.getHeight());
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        // NO_POSITION makes findViewByPosition return null, which gives 0 below.
        int firstPosition = findFirstVisibleItemPosition();
        View firstChild = findViewByPosition(firstPosition);
        if (firstChild == null) {
            return 0;
        }
        // getY is negative for a row partly scrolled off; e.g. y -30 with padding 8 gives 38.
        int offset = -(int) firstChild.getY() + getPaddingTop();
        for (int i = 0; i < firstPosition; i++) {
            Integer height = childHeights.get(i);
            // Rows never laid out count as 0, so the offset can be short until they have been
            // seen.
            offset += height == null ? 0 : height;
        }
        return offset;
    }
}
