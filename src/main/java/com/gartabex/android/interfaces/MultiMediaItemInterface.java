package com.gartabex.android.interfaces;

/**
 * Host of the media options grid.
 */
public interface MultiMediaItemInterface {

    void onMultiMediaItemSelected(int itemId);
}
