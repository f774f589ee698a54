package com.gartabex.android.interfaces;

/**
 * Dialer screen, told of hardware volume key presses.
 */
public interface DialerInterface {

    void onVolumeChanged();
}
