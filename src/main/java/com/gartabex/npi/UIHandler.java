package com.gartabex.npi;

/**
 * Lets the library post work to the platform's UI thread.
 */
public interface UIHandler {

    void runOnUiThread(Runnable runnable);

    void runOnUiThread(Runnable runnable, long delayMillis);
}
