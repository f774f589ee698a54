package com.gartabex.android.interfaces;

/**
 * Result of loading media into a view.
 */
public interface Callback {

    void onSuccess();

    void onError();
}
