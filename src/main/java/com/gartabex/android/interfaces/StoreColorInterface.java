package com.gartabex.android.interfaces;

/**
 * Host of the store pages; recolours the action and status bars.
 */
public interface StoreColorInterface {

    void changeColorActionBar(int actionBarColor, int statusBarColor);
}
