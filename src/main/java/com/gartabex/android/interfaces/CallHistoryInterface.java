package com.gartabex.android.interfaces;

/**
 * Host of the call history tab.
 */
public interface CallHistoryInterface {

    void hideFloatingActionButton();

    void showFloatingActionButton();
}
