package com.gartabex.android.interfaces;

/**
 * Host of the no-balance screens.
 */
public interface NoBalanceInterface {

    void onNoBalanceInformationAccepted();

    void onShowNoBalanceInformationPressed();
}
