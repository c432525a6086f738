/*
 * Item decoration that reserves indicatorHeight pixels under every item and, after the children
 * are drawn, paints a centred row of circles in that strip. The dot count is the number of
 * screenfuls. Items are first grouped into columns of spanCount rows for a grid, or of one row
 * otherwise. Visible columns are counted from the first and last visible positions, and the page
 * count is the column count divided by that, rounded up. Nothing is drawn without an adapter, for
 * a non-linear layout manager, or when everything fits on one page.
 */
package com.talvirix.mealtemple.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page dots under a horizontally scrolling list: one dot per screenful of items, the current one
 * in the active colour.
 */
public class DotsIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final int radius;
    private final int padding;
    private final int indicatorHeight;
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsIndicatorDecoration(int radius, int padding, int indicatorHeight, @ColorInt int colorInactive, @ColorInt int colorActive) {
        this.radius = radius;
        this.padding = padding;
        this.indicatorHeight = indicatorHeight;
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(colorInactive);
        // Alpha 90 of 255 dims the inactive colour. It must come after setColor, which replaces
        // the alpha with the colour's own.
        inactivePaint.setAlpha(90);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(colorActive);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int rows = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        // Rounded-up division, so a partly filled last column still counts: 7 items in 2 rows give
        // 4 columns.
        int columns = (adapter.getItemCount() + rows - 1) / rows;
        // Counts whole columns between the first and last visible item. For example, positions 0
        // to 5 visible in 2 rows give 5/2 - 0/2 + 1 = 3.
        int visible = layoutManager.findLastVisibleItemPosition() / rows - layoutManager.findFirstVisibleItemPosition() / rows + 1;
        if (columns <= 0 || visible <= 0) {
            return;
        }
        // For example, 4 columns with 3 visible give (4 + 2) / 3 = 2 pages.
        int pages = (columns + visible - 1) / visible;
        if (pages <= 1) {
            return;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        // When the last item is fully in view, the last dot is forced on. Otherwise the page is
        // the first visible column divided by the visible count: first position 6, 2 rows and 3
        // visible give 6/2/3 = 1. Math.max turns the -1 for "nothing visible" into 0.
        int current = layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1
                ? pages - 1 : Math.max(first, 0) / rows / visible;

        // Each dot takes its diameter and the gaps take padding. For example, 3 dots of radius 4
        // with padding 8 span 24 + 16 = 40 px. x then starts at the left dot's centre so the row
        // is centred.
        float totalWidth = pages * 2 * radius + (pages - 1) * padding;
        float x = (parent.getWidth() - totalWidth) / 2f + radius;
        // Places dot centres halfway down the reserved strip at the bottom of the RecyclerView.
        float y = parent.getHeight() - indicatorHeight / 2f;
        for (int i = 0; i < pages; i++) {
            c.drawCircle(x, y, radius, i == current ? activePaint : inactivePaint);
            x += 2 * radius + padding;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets this bottom inset, which forms the strip the dots are drawn in.
        outRect.bottom = indicatorHeight;
    }
}
