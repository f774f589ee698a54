/*
 * Contract for verifying an email address or a phone number. It requests a code, confirms a code
 * with a URL path, checks an email's verification state, deletes a verification and resets a
 * password with a code. Listeners are BaseResponseHandler instances, and as a Destroyable it has a
 * teardown step.
 */
package com.gartabex.user;

import com.gartabex.data.User;
import com.gartabex.data.VerificationValues;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.Destroyable;

public interface VerificationService extends Destroyable {

    enum VerificationType { EMAIL, EMAIL_CODE, PHONE }

    enum VerificationRequest { REQUEST_CODE, VERIFY_CODE, DELETE_CODE }

    /**
     * Kinds of error a verification request can end with.
     */
    enum VerificationErrorRequest { CONFLICT, CONNECTIVITY, DATA_ALREADY_PRESENT, INVALID_EMAIL, SERVER_ERROR, WRONG_CODE }

    void registerVerificationListener(BaseResponseHandler pListener);

    void unRegisterVerificationListeners(BaseResponseHandler pListener);

    void verifyAddress(String pAddress, VerificationType pVerificationType, boolean pHeldResendRequest);

    void checkEmailVerification(VerificationValues pReturnValues, User pUserLoggedIn);

    void confirmPhoneVerification(String pUrlPath, String pVerificationCode);

    void confirmEmailCodeVerification(String pUrlPath, String pVerificationCode);

    void deleteVerification(String pVerificationCode);

    void resetPassword(String pVerificationCode);
}
