package com.gartabex.android.interfaces;

/**
 * Host of the APN settings screens.
 */
public interface ApnSettingCoordinatorInterface {

    void callApnSettings();
}
