package com.gartabex.android.interfaces;

/**
 * The top-up tab, told when it is shown or left.
 */
public interface TopUpInterface {

    void onTabSelected();

    void onTabDeselected();
}
