/*
 * Grid layout manager that rewrites each child's layout params just before the child is added, so
 * that columnsPerScreen cells exactly share the RecyclerView's inner size along the scroll axis. A
 * horizontal grid gets its widths set and a vertical grid its heights. The other axis is still
 * divided by spanCount as in any GridLayoutManager.
 */
package com.talvirix.mealtemple.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid whose cells fill the screen exactly: along the scroll direction, columnsPerScreen cells
 * share the RecyclerView's size.
 */
public class AbsolutefitLayourManager extends GridLayoutManager {

    private final int columnsPerScreen;

    public AbsolutefitLayourManager(Context context, int spanCount, int orientation, boolean reverseLayout, int columnsPerScreen) {
        super(context, spanCount, orientation, reverseLayout);
        this.columnsPerScreen = columnsPerScreen;
    }

    @Override
    public void addView(View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Zero or negative columnsPerScreen, and a parent not yet measured (size 0), leave the
        // params as inflated. For example, width 1080, padding 0 and 3 per screen give 360 each;
        // integer division drops any remainder pixels.
        if (params != null && columnsPerScreen > 0) {
            if (getOrientation() == HORIZONTAL && getWidth() > 0) {
                params.width = (getWidth() - getPaddingLeft() - getPaddingRight()) / columnsPerScreen;
            } else if (getOrientation() == VERTICAL && getHeight() > 0) {
                params.height = (getHeight() - getPaddingTop() - getPaddingBottom()) / columnsPerScreen;
            }
        }
        super.addView(child, index);
    }
}
