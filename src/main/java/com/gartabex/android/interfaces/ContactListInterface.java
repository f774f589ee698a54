package com.gartabex.android.interfaces;

/**
 * Host of the contacts list.
 */
public interface ContactListInterface {

    void showFloatingActionButton();

    void hideFloatingActionButton();
}
