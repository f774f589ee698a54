/*
 * Runs address verification, code confirmation, verification deletion and password-reset requests
 * as jobs on an executor the caller supplies, and reports their progress to registered
 * BaseResponseHandler listeners. A full request job sends a start message, makes the network call,
 * sends a finish message, then sends one success or failure message, mapping HTTP codes to
 * VerificationErrorRequest values. Several jobs then ask the user service to fetch the user again.
 * The listener list has its own lock, and the report methods call every listener while holding it
 * on the job's thread. destroy nulls the services and the executor and clears the listeners, so
 * request methods called after it find a null executor.
 */
package com.gartabex.user.impl;

import com.gartabex.data.Matchable;
import com.gartabex.data.MigrationResetPassword;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.data.VerificationValues;
import com.gartabex.data.impl.VerificationValuesImpl;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.ConfirmEmailVerificationResponse;
import com.gartabex.network.responses.ConfirmPhoneVerificationResponse;
import com.gartabex.network.responses.DeleteVerificationResponse;
import com.gartabex.network.responses.ResetPasswordResponse;
import com.gartabex.network.responses.UserVerifyResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class VerificationServiceImpl implements VerificationService, Destroyable {

    /**
     * Not final, because destroy sets it to null; verifyAddress and deleteVerification check for
     * null before using it, while the other jobs do not.
     */
    private UserService userService;
    private NetworkService networkService;
    /**
     * A plain ArrayList, so every access goes through synchronized on the list itself.
     */
    private final List<BaseResponseHandler> listeners;
    /**
     * Supplied by the caller, so whether jobs run in order or in parallel depends on that
     * executor; destroy sets it to null.
     */
    private ExecutorService executorService;
    private final UrlHelper urlHelper;

    public VerificationServiceImpl(final UserService pUserService, final NetworkService pNetworkService, final ExecutorService pExecutorService, final UrlHelper pUrlHelper) {
        this.userService = pUserService;
        this.networkService = pNetworkService;
        this.listeners = new ArrayList<BaseResponseHandler>();
        this.executorService = pExecutorService;
        this.urlHelper = pUrlHelper;
    }

    @Override
    public void registerVerificationListener(BaseResponseHandler pListener) {
        synchronized (this.listeners) {
            // Skips a listener that is already present, so it gets each message once.
            if (!this.listeners.contains(pListener)) {
                this.listeners.add(pListener);
            }
        }
    }

    @Override
    public void unRegisterVerificationListeners(BaseResponseHandler pListener) {
        synchronized (this.listeners) {
            // Removing a listener that was never registered does nothing.
            this.listeners.remove(pListener);
        }
    }

    @Override
    public void verifyAddress(final String pAddress, final VerificationType pVerificationType, final boolean pHeldResendRequest) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // The start message goes out before the local presence check, so listeners see a
                // start even when the request is rejected without a network call.
                VerificationServiceImpl.this.reportStartMessage();

                boolean verificationExists = false;

                // check by presence
                switch (pVerificationType) {
                    case PHONE:
                        verificationExists = isPhoneNumberAlreadyVerified(pAddress);
                        break;
                    case EMAIL:
                    case EMAIL_CODE:
                        verificationExists = isEmailAlreadyVerified(pAddress);
                        break;
                    default:
                        break;
                }

                // An address the logged-in user already has is rejected with DATA_ALREADY_PRESENT,
                // after a finish message, unless pHeldResendRequest is true; in that case the
                // request is sent anyway.
                if (verificationExists && !pHeldResendRequest) {

                    VerificationServiceImpl.this.reportFinishMessage();
                    VerificationServiceImpl.this.reportFailureMessage(VerificationService.VerificationErrorRequest.DATA_ALREADY_PRESENT);
                    return;
                }

                String userId = null;
                // userId becomes the create-user URL, a slash and the logged-in user's id, for
                // example "<url>/42" for id 42. It stays null when nobody is logged in or a helper
                // is missing.
                if (VerificationServiceImpl.this.urlHelper != null && VerificationServiceImpl.this.userService != null && VerificationServiceImpl.this.userService.isLoggedIn()) {
                    userId = VerificationServiceImpl.this.urlHelper.getCreateUserUrl() + "/" + VerificationServiceImpl.this.userService.getLoggedInUser().getUserId();
                }
                // The verification type is sent as its toString in upper case.
                final VerificationValues verificationValues = new VerificationValuesImpl(userId, pAddress, pVerificationType.toString().toUpperCase());

                UserVerifyResponse response = null;
                // Without a network service the response stays null, and the job ends up reporting
                // CONNECTIVITY.
                if (VerificationServiceImpl.this.networkService != null) {
                    try {
                        response = VerificationServiceImpl.this.networkService.verifyAddress(verificationValues);
                    } catch (GartabexAuthorizationException e) {
                        // An authorization failure logs the user out and ends the job at once,
                        // with no finish message, no outcome message and no user fetch.
                        VerificationServiceImpl.this.userService.logout();
                        e.printStackTrace();
                        return;
                    }
                }
                reportFinishMessage();
                // A success passes verificationValues.getValue() to the listeners as the result.
                if (response != null && VerificationServiceImpl.this.urlHelper != null && VerificationServiceImpl.this.urlHelper.isSuccessful(response.getResponseCode())) {
                    reportSuccessMessage(verificationValues.getValue());
                } else if (response != null && response.getResponseBody() != null) { // unexpected error
                    if (response.getResponseCode() == 409) {
                        reportFailureMessage(VerificationErrorRequest.CONFLICT);
                    } else if (response.getResponseCode() == 403) {
                        reportFailureMessage(VerificationErrorRequest.INVALID_EMAIL);
                    } else {
                        reportFailureMessage(VerificationErrorRequest.SERVER_ERROR);
                    }
                } else { // can't connect at all
                    reportFailureMessage(VerificationErrorRequest.CONNECTIVITY);
                }

                // The user is fetched again, with a null argument, after every outcome that
                // reaches this point, failures included.
                VerificationServiceImpl.this.userService.fetchUser(null);
            }
        };
        this.executorService.execute(runnable);
    }

    @Override
    public void checkEmailVerification(final VerificationValues pReturnValues, final User pUserLoggedIn) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                VerificationServiceImpl.this.reportStartMessage();

            }
        };
        this.executorService.execute(runnable);
    }

    @Override
    public void confirmPhoneVerification(final String pUrlPath, final String pVerificationCode) {

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // Flow for this method and for confirmEmailCodeVerification: start, network call,
                // finish, one outcome message, then a user fetch. An authorization failure again
                // logs out and returns before the finish message.
                VerificationServiceImpl.this.reportStartMessage();

                ConfirmPhoneVerificationResponse response = null;
                try {
                    response = VerificationServiceImpl.this.networkService.confirmPhoneVerification(pUrlPath, pVerificationCode);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    VerificationServiceImpl.this.userService.logout();
                    return;
                }
                VerificationServiceImpl.this.reportFinishMessage();
                // A success reports VERIFY_CODE instead of response data. Unlike verifyAddress, a
                // non-success reply is classified by its code whether or not it has a body; only a
                // null response means CONNECTIVITY.
                if (response != null && VerificationServiceImpl.this.urlHelper.isSuccessful(response.getResponseCode())) {
                    VerificationServiceImpl.this.reportSuccessMessage(VerificationRequest.VERIFY_CODE);
                } else if (response == null) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONNECTIVITY);
                } else if (response.getResponseCode() == 409) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONFLICT);
                } else if (response.getResponseCode() == 400) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.WRONG_CODE);
                } else {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.SERVER_ERROR);
                }

                // The user is refreshed after success and after every failure except the
                // authorization case, which returned earlier.
                VerificationServiceImpl.this.userService.fetchUser(null);
            }
        };
        this.executorService.execute(runnable);
    }

    @Override
    public void confirmEmailCodeVerification(final String pUrlPath, final String pVerificationCode) {

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                VerificationServiceImpl.this.reportStartMessage();

                ConfirmEmailVerificationResponse response = null;
                try {
                    // Same steps and code mapping as confirmPhoneVerification, but the call goes
                    // through networkService.confirmEmailCodeVerification.
                    response = VerificationServiceImpl.this.networkService.confirmEmailCodeVerification(pUrlPath, pVerificationCode);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    VerificationServiceImpl.this.userService.logout();
                    return;
                }
                VerificationServiceImpl.this.reportFinishMessage();
                if (response != null && VerificationServiceImpl.this.urlHelper.isSuccessful(response.getResponseCode())) {
                    VerificationServiceImpl.this.reportSuccessMessage(VerificationRequest.VERIFY_CODE);
                } else if (response == null) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONNECTIVITY);
                } else if (response.getResponseCode() == 409) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONFLICT);
                } else if (response.getResponseCode() == 400) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.WRONG_CODE);
                } else {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.SERVER_ERROR);
                }
                VerificationServiceImpl.this.userService.fetchUser(null);
            }
        };
        this.executorService.execute(runnable);
    }

    @Override
    public void deleteVerification(final String pVerificationCode) {

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Without a user service or a logged-in user, the job returns before sending any
                // listener message.
                if (VerificationServiceImpl.this.userService == null || VerificationServiceImpl.this.userService.getLoggedInUser() == null) {
                    return;
                }
                VerificationServiceImpl.this.reportStartMessage();

                DeleteVerificationResponse response = null;
                // Each of the user's verifications whose value equals pVerificationCode, ignoring
                // case, is deleted by its id. When several match, only the last response decides
                // the outcome.
                for (Verification verification : VerificationServiceImpl.this.userService.getLoggedInUser().getVerifications()) {
                    if (verification.getValue().equalsIgnoreCase(pVerificationCode)) {
                        try {
                            response = VerificationServiceImpl.this.networkService.deleteVerifications(verification.getId());
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            VerificationServiceImpl.this.userService.logout();
                            return;
                        }
                    }
                }

                // When nothing matched, response stays null, and the job reports CONNECTIVITY.
                if (response != null && VerificationServiceImpl.this.urlHelper.isSuccessful(response.getResponseCode())) {
                    VerificationServiceImpl.this.reportFinishMessage();
                    VerificationServiceImpl.this.reportSuccessMessage(VerificationRequest.DELETE_CODE);
                } else {
                    VerificationServiceImpl.this.reportFinishMessage();
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONNECTIVITY);
                    // The user is fetched again only on this failure path; a successful delete
                    // does not refresh it.
                    VerificationServiceImpl.this.userService.fetchUser(null);
                }
            }
        };
        this.executorService.execute(runnable);
    }

    @Override
    public void resetPassword(final String pVerificationCode) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                VerificationServiceImpl.this.reportStartMessage();

                ResetPasswordResponse tResponse = null;
                // Unlike the other jobs, this call is not wrapped in an authorization catch, and
                // no user fetch follows the outcome.
                tResponse = VerificationServiceImpl.this.networkService.requestForgotPassword(pVerificationCode);

                VerificationServiceImpl.this.reportFinishMessage();

                // On success, the body's phone numbers and then its emails, each added only when
                // non-null and non-empty, are joined into one list for MigrationResetPassword; for
                // example phones [a] and emails [b, c] give [a, b, c].
                if (tResponse != null && VerificationServiceImpl.this.urlHelper.isSuccessful(tResponse)) {
                    final List<String> tVerificationList = new ArrayList<>();
                    if (tResponse.getResponseBody().getPhoneNumberLists() != null && tResponse.getResponseBody().getPhoneNumberLists().length > 0) {
                        tVerificationList.addAll(Arrays.asList(tResponse.getResponseBody().getPhoneNumberLists()));
                    }
                    if (tResponse.getResponseBody().getEmailLists() != null && tResponse.getResponseBody().getEmailLists().length > 0) {
                        tVerificationList.addAll(Arrays.asList(tResponse.getResponseBody().getEmailLists()));
                    }
                    VerificationServiceImpl.this.reportSuccessMessage(new MigrationResetPassword(tVerificationList));
                } else if (tResponse != null && tResponse.getResponseCode() == 403) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONFLICT);
                } else if (tResponse != null && tResponse.getResponseCode() == 500) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.SERVER_ERROR);
                } else if (tResponse != null && tResponse.getResponseCode() == 404) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.WRONG_CODE);
                } else if (tResponse != null && tResponse.getResponseCode() != 0) {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.SERVER_ERROR);
                } else {
                    VerificationServiceImpl.this.reportFailureMessage(VerificationErrorRequest.CONNECTIVITY);
                }
            }
        };
        this.executorService.execute(runnable);
    }

    /**
     * This method is used to report a Start message
     * to the UI to let the Activity/FragActivity know that they are about to start a connection.
     */
    private void reportStartMessage() {

        // Runs on the job's thread, and each listener is called while the lock is held, so
        // register and unregister calls from other threads wait until the loop has finished.
        synchronized (this.listeners) {
            final Iterator<BaseResponseHandler> tItListeners = this.listeners.iterator();
            while (tItListeners.hasNext()) {
                final BaseResponseHandler tBaseReponseHandler = tItListeners.next();
                tBaseReponseHandler.sendStartMessage();
            }
        }
    }

    /**
     * This method is used to report a Finish message
     * to the UI to let the Activity/FragActivity know that they have finished a connection.
     */
    private void reportFinishMessage() {

        synchronized (this.listeners) {
            final Iterator<BaseResponseHandler> tItListeners = this.listeners.iterator();
            while (tItListeners.hasNext()) {
                final BaseResponseHandler tBaseReponseHandler = tItListeners.next();
                tBaseReponseHandler.sendFinishMessage();
            }
        }
    }

    /**
     * This method is used to report a success to any listeners to inform them
     * that the request was successful.
     *
     * @param result The expected result the user want to obtain from the request.
     */
    private void reportSuccessMessage(final Object result) {

        // The result depends on the request: the verified address value, a VerificationRequest
        // constant, or a MigrationResetPassword.
        synchronized (this.listeners) {
            final Iterator<BaseResponseHandler> tItListeners = this.listeners.iterator();
            while (tItListeners.hasNext()) {
                final BaseResponseHandler tBaseReponseHandler = tItListeners.next();
                tBaseReponseHandler.sendSuccessMessage(result);
            }
        }
    }

    /**
     * This method is used to report to the listeners that the request failed.
     *
     * @param errorCode The error code of the error.
     */
    private void reportFailureMessage(final Object errorCode) {

        // Every call in this class passes a VerificationErrorRequest value as errorCode.
        synchronized (this.listeners) {
            final Iterator<BaseResponseHandler> tItListeners = this.listeners.iterator();
            while (tItListeners.hasNext()) {
                final BaseResponseHandler tBaseReponseHandler = tItListeners.next();
                tBaseReponseHandler.sendFailureMessage(errorCode);
            }
        }
    }

    private boolean isPhoneNumberAlreadyVerified(String pValue) {
        // With no logged-in user the check answers false, so verifyAddress goes on to the server.
        User pUserLoggedIn = userService.getLoggedInUser();
        if (pUserLoggedIn == null) {
            return false;
        }
        List<Matchable> matchableList = pUserLoggedIn.getMatchables();
        List<Verification> verificationList = pUserLoggedIn.getVerifications();

        // True when the value, ignoring case, is already a PSTN or TPTN matchable or a PSTN
        // verification of the logged-in user.
        for (Matchable matchable : matchableList) {
            if (matchable.getType() == Matchable.MatchableType.PSTN || matchable.getType() == Matchable.MatchableType.TPTN) {
                if (matchable.getValue().equalsIgnoreCase(pValue))
                    return true;
            }
        }
        for (Verification verification : verificationList) {
            if (verification.getVerificationType() == Verification.VerificationType.PSTN) {
                if (verification.getValue().equalsIgnoreCase(pValue))
                    return true;
            }
        }

        return false;
    }

    private boolean isEmailAlreadyVerified(String value) {
        User pUserLoggedIn = userService.getLoggedInUser();
        if (pUserLoggedIn == null) {
            return false;
        }
        List<Matchable> matchableList = pUserLoggedIn.getMatchables();
        List<Verification> verificationList = pUserLoggedIn.getVerifications();

        // Same search as the phone check, but over EMAIL or EMAIL_PRIMARY matchables and EMAIL
        // verifications.
        for (Matchable matchable : matchableList) {
            if (matchable.getType() == Matchable.MatchableType.EMAIL || matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY) {
                if (matchable.getValue().equalsIgnoreCase(value))
                    return true;
            }
        }
        for (Verification verification : verificationList) {
            if (verification.getVerificationType() == Verification.VerificationType.EMAIL) {
                if (verification.getValue().equalsIgnoreCase(value))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void destroy() {
        // Drops the references and clears the listeners; the executor is released here without
        // being shut down.
        this.networkService = null;
        this.userService = null;
        synchronized (this.listeners) {
            this.listeners.clear();
        }
        this.executorService = null;
    }
}
