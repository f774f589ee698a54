/*
 * Narrows a success result to a ChangePassword status. A result of any other type, or null, is
 * dropped without a callback.
 */
package com.gartabex.android.handler;

import com.gartabex.network.responses.ChangePasswordResponse;

/**
 * Main-thread callbacks of a password change.
 */
public abstract class ChangePasswordHandler extends UiResponseHandler {

    @Override
    protected void onSuccess(final Object result) {
        if (result instanceof ChangePasswordResponse.ChangePassword) {
            onSuccessfulPasswordChange((ChangePasswordResponse.ChangePassword) result);
        }
    }

    /**
     * Empty by default. Override it to handle the status on the main thread.
     */
    protected void onSuccessfulPasswordChange(final ChangePasswordResponse.ChangePassword status) {
    }
}
