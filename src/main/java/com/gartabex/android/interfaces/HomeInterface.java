package com.gartabex.android.interfaces;

/**
 * A tab of the home screen, told when it is shown or left.
 */
public interface HomeInterface {

    void onTabSelected();

    void onTabDeselected();
}
