package com.gartabex.android.interfaces;

/**
 * Told of a verification short code read from an incoming SMS.
 */
public interface ShortCodeListener {

    void onShortCodeReceived(String shortCode);
}
