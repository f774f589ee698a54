/*
 * Draws a colored bar along the bottom edge of a horizontal row of child views.
 * onViewPagerPageChanged stores the pager's position and offset and invalidates, and onDraw reads
 * them back to place the bar under the selected child, sliding toward the next child as the offset
 * grows.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside a SlidingTabLayout; draws the selected-tab indicator under the tab
 * being scrolled to.
 */
public class SlidingTabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness;
    private int[] indicatorColors = {0xFF33B5E5};
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so clearing this flag is what lets the indicator be
        // drawn at all.
        setWillNotDraw(false);
        // Three density-independent pixels in device pixels, truncated: 9 at density 3.0, and 7 at
        // density 2.625.
        indicatorThickness = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getChildCount() == 0) {
            return;
        }
        // Clamps a position past the last child to the last tab.
        View selected = getChildAt(Math.min(selectedPosition, getChildCount() - 1));
        float left = selected.getLeft();
        float right = selected.getRight();
        if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            // Linear interpolation between the two tabs: at offset 0.25, with the current tab
            // spanning 0..100 and the next spanning 100..180, left becomes 25 and right becomes
            // 120.
            left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
            right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
        }
        // Uses the unclamped position, so with two colors position 3 picks the second color; the
        // modulo needs at least one color in the array.
        indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
        canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
    }
}
