/*
 * Extends SlidingTabLayout so each tab's icon is loaded with Picasso from a string per position
 * instead of a Drawable. Tab taps are passed to an optional listener after the base class has
 * moved the pager. The image strings must be set before setViewPager, because bindTab reads them
 * only while the tabs are built.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * SlidingTabLayout whose tab icons are images given by path or URL (sticker pack tabs), and which
 * reports tab taps.
 */
public class BitmapSlidingTabLayout extends SlidingTabLayout {

    public interface OnTabItemListener {
        void OnTabItemClickListener(int position);
    }

    private final SparseArray<String> tabImages = new SparseArray<>();
    private OnTabItemListener onTabItemListener;
    private int imageViewId;

    public BitmapSlidingTabLayout(Context context) {
        super(context);
    }

    public BitmapSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomTabView(int layoutResId, int imageViewId) {
        super.setCustomTabView(layoutResId, imageViewId);
        // A copy of the id is kept here because bindTab needs it to find each tab's ImageView.
        this.imageViewId = imageViewId;
    }

    public void setOnTabItemListener(OnTabItemListener listener) {
        onTabItemListener = listener;
    }

    /** Sets the image (local path or URL) of the tab at this position. */
    public void setContentDescription(int position, String image) {
        // This only stores the string; tabs that are already built keep their current image until
        // the strip is rebuilt.
        tabImages.put(position, image);
    }

    public void resetContentDescription() {
        tabImages.clear();
    }

    @Override
    protected void bindTab(View tabView, int position) {
        String image = tabImages.get(position);
        if (image != null && !image.isEmpty()) {
            // A leading slash marks a local file path, wrapped as a file Uri; anything else, such
            // as a web address, is parsed as given. A null or empty string leaves the tab's
            // ImageView as inflated.
            Uri uri = image.startsWith("/") ? Uri.fromFile(new File(image)) : Uri.parse(image);
            Picasso.with(getContext()).load(uri).into((ImageView) tabView.findViewById(imageViewId));
        }
    }

    @Override
    protected void onTabClicked(int position) {
        // The base call asks the pager to switch first, so the listener hears of the tap after the
        // page change was requested.
        super.onTabClicked(position);
        if (onTabItemListener != null) {
            onTabItemListener.OnTabItemClickListener(position);
        }
    }
}
