/*
 * Passes each new vertical scroll offset from onScrollChanged to one optional listener, after the
 * ScrollView's own handling.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position.
 */
public class CallbackScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrolled(int scrollY);
    }

    private OnScrollListener onScrollListener;

    public CallbackScrollView(Context context) {
        super(context);
    }

    public CallbackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Only one listener is held: a later call replaces the earlier one, and null stops
        // reports.
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // t is the new top scroll offset in pixels; the horizontal and old offsets are not
            // passed on.
            onScrollListener.onScrolled(t);
        }
    }
}
