/*
 * Sorts a verification success by its runtime type. A String goes to onSuccessfulVerificationSent,
 * a VerificationRequest to onSuccessfulCheckVerification, and a MigrationResetPassword to
 * onSuccessfulPasswordReset. Any other result, including null, is dropped.
 */
package com.gartabex.android.handler;

import com.gartabex.data.MigrationResetPassword;
import com.gartabex.user.VerificationService;

/**
 * Main-thread callbacks of the VerificationService, split by the kind of result.
 */
public abstract class VerificationResponseHandler extends UiResponseHandler {

    @Override
    protected void onSuccess(final Object result) {
        if (result instanceof String) {
            onSuccessfulVerificationSent((String) result);
        } else if (result instanceof VerificationService.VerificationRequest) {
            onSuccessfulCheckVerification((VerificationService.VerificationRequest) result);
        } else if (result instanceof MigrationResetPassword) {
            onSuccessfulPasswordReset((MigrationResetPassword) result);
        }
    }

    @Override
    protected void onFailure(final Object error) {
        // Only a VerificationErrorRequest reaches a hook here, and other non-String errors are
        // dropped. String errors still reach onFailure(String) through the base class.
        if (error instanceof VerificationService.VerificationErrorRequest) {
            onFailure((VerificationService.VerificationErrorRequest) error);
        }
    }

    protected void onFailure(final VerificationService.VerificationErrorRequest error) {
    }

    protected void onSuccessfulVerificationSent(final String sentTo) {
    }

    protected void onSuccessfulCheckVerification(final VerificationService.VerificationRequest request) {
    }

    protected void onSuccessfulPasswordReset(final MigrationResetPassword passwordReset) {
    }
}
