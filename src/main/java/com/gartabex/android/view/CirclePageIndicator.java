/*
 * Draws one dot per ViewPager page, spaced four radii apart and centred horizontally, and fills
 * the current page's dot. It registers itself on the pager as a page-change listener, tracks the
 * current page from onPageSelected, and passes every callback on to an optional second listener.
 * setViewPager must be called before setCurrentItem, which drives the pager directly.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots for a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 3dp in pixels; at density 2 it is 6px.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        // Semi-transparent white for the dots of pages that are not current.
        pagePaint.setColor(0x88FFFFFF);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // Each dot gets a slot four radii wide, so 5 pages at radius 6 ask for 120px plus padding;
        // resolveSize then fits this to the parent's spec.
        int width = (int) (count * 4 * radius) + getPaddingLeft() + getPaddingRight();
        // One dot diameter tall, plus padding and one extra pixel.
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float step = 4 * radius;
        // The first centre is half a slot into the centred row. A width of 200 with 5 slots of 24
        // gives (200-120)/2 + 12 = 52, then 76, 100, 124 and 148.
        float start = (getWidth() - count * step) / 2f + step / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * step, cy, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            // Unhooks from the previous pager so its page changes no longer move these dots.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        // view must not be null, since it is dereferenced straight away.
        viewPager.addOnPageChangeListener(this);
        currentPage = view.getCurrentItem();
        // requestLayout re-measures for the new page count, and invalidate redraws the dots.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs a pager to be set first. The filled dot moves right away instead of waiting for
        // onPageSelected.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Call this after the adapter's page count changes, so the width and the number of dots
        // are recomputed.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Tracking the selected page here keeps the dots right when the user swipes, not only when
        // setCurrentItem is called.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
