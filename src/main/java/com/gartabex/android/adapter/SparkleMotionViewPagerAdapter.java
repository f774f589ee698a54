package com.gartabex.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for creating pager adapters.
 */
public abstract class SparkleMotionViewPagerAdapter extends PagerAdapter {

    /**
     * Provides a view to be inserted into the pager.
     *
     * @param position  Position to display.
     * @param parent The container the returned view will be added to; the view
     * should be inflated without being attached to it.
     *
     * @return The view for the page, or null if none should be added.
     */
    protected abstract View getView(int position, ViewGroup parent);

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // A null view is not added. Null is then returned as the page's key.
        View view = getView(position, container);
        if (view != null) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem.
        container.removeView((View) object);
    }

    /**
     * Returns whether a page view is associated with a view returned from instantiateItem.
     */
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key, so an identity check is enough.
        return (view == object);
    }
}
