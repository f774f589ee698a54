/*
 * Shows a horizontally scrolling strip of tabs kept in step with a ViewPager. setViewPager
 * rebuilds the tabs: one view inflated from tabViewLayoutId per adapter page, each given its icon
 * through bindTab and wired to onTabClicked, two hooks that subclasses override. An inner listener
 * on the pager moves the strip's indicator, scrolls the selected tab into place and marks it
 * selected, then passes each callback on to the listener from setOnPageChangeListener.
 * setCustomTabView and setDistributeEvenly must be called before setViewPager, because they are
 * read while the tabs are inflated.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Tabs for a ViewPager, each an inflated custom view whose ImageView shows the tab's icon. The
 * icons are given per position with setContentDescription and may come before setViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The single child, holding the tab views in page order, so a child's index equals its page
     * position.
     */
    protected final SlidingTabStrip tabStrip;
    /**
     * Icons are stored by position, so tabs built later by setViewPager still get icons that were
     * set earlier.
     */
    private final SparseArray<Drawable> tabIcons = new SparseArray<>();
    private int tabViewLayoutId;
    private int tabViewImageViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private final InternalViewPagerListener internalViewPagerListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs would not fill it,
        // which evenly distributed tabs rely on.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int imageViewId) {
        tabViewLayoutId = layoutResId;
        tabViewImageViewId = imageViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /** Sets the icon of the tab at this position. */
    public void setContentDescription(int position, Drawable icon) {
        tabIcons.put(position, icon);
        // A position with no tab yet, for example before setViewPager, gives null here, and the
        // icon is only stored.
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            ((ImageView) tab.findViewById(tabViewImageViewId)).setImageDrawable(icon);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // The old tabs are dropped first, so passing null leaves an empty strip with no pager
        // listener attached.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Detaches from the previous pager so its page changes no longer drive this strip.
            this.viewPager.removeOnPageChangeListener(internalViewPagerListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalViewPagerListener);
            populateTabStrip();
        }
    }

    protected void bindTab(View tabView, int position) {
        ((ImageView) tabView.findViewById(tabViewImageViewId)).setImageDrawable(tabIcons.get(position));
    }

    protected void onTabClicked(int position) {
        viewPager.setCurrentItem(position);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have an adapter, since its count is read without a null check.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 splits the strip's width equally among the tabs.
                lp.width = 0;
                lp.weight = 1;
            }
            bindTab(tabView, i);
            // Copied into a final local so each click lambda keeps its own page position.
            final int position = i;
            tabView.setOnClickListener(v -> onTabClicked(position));
            tabStrip.addView(tabView);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Scrolls so the tab's left edge, moved on by the swipe offset, lines up with the left
            // of the view.
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores scroll reports for pages that have no tab view.
            if (position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The offset is the fraction of the swipe towards the next page times this tab's
            // width: halfway across a 120px tab scrolls 60px past its left edge.
            scrollToTab(position, selectedTitle == null ? 0 : (int) (positionOffset * selectedTitle.getWidth()));
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // An offset of 0 snaps the indicator onto the selected tab.
            tabStrip.onViewPagerPageChanged(position, 0f);
            scrollToTab(position, 0);
            // Marks only the selected tab as selected, so tab layouts can style the current tab.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }
}
