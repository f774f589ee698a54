package com.gartabex.android.handler;

/**
 * Main-thread callbacks of a code redemption; success carries the server's response code.
 */
public abstract class CodeRedemptionHandler extends UiResponseHandler {

    @Override
    protected void onSuccess(final Object result) {
        if (result instanceof Integer) {
            onSuccess(((Integer) result).intValue());
        }
    }

    public void onSuccess(final int responseCode) {
    }
}
