/*
 * Redeems a code on one background thread: it looks up the code's status, maps that status through
 * the MVNO service, and sends the redeem POST only when the status is ACTIVE. Each registered
 * BaseResponseHandler gets a start message, then usually a finish message followed by a success or
 * failure message that carries a response code, a fixed number or null. An authorization error
 * from either network call logs the user out. The listener list is shared between caller threads
 * and the worker, so every broadcast holds its lock. destroy() drops queued redemptions and
 * installs a fresh executor.
 */
package com.gartabex.billing.impl;

import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.ActivateSimCardGartabexRequest;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.GetCodeStatusResponse;
import com.gartabex.network.responses.RedeemCodeResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CodeRedemptionServiceImpl implements CodeRedemptionService, Destroyable {

	private static final String TAG = CodeRedemptionServiceImpl.class.getSimpleName();

	/**
	 * Passed as the timeout argument of the redeem call only; the status lookup takes no explicit
	 * timeout.
	 */
	private static final int REDEEM_TIMEOUT = 30000;

	private NetworkService networkService;
	private MvnoService mvnoService;
	private UserService userService;
    private StorageWrapper storageWrapper;
	private List<BaseResponseHandler> listeners;

	private ExecutorService executor = null;

	private UrlHelper urlHelper;

	public CodeRedemptionServiceImpl(
			NetworkService networkService,
			MvnoService mvnoService,
			UserService userService,
			StorageWrapper storageWrapper,
			UrlHelper urlHelper) {

		this.networkService = networkService;
		this.mvnoService = mvnoService;
		this.userService = userService;
        this.storageWrapper = storageWrapper;

		// A single worker thread runs redemptions one at a time in the order they were submitted,
		// so two codes are never redeemed concurrently.
		executor = Executors.newFixedThreadPool(1);
		this.urlHelper = urlHelper;

		// The list is synchronized, but iterating over a synchronizedList still needs a manual
		// lock, which is why each report method wraps its loop in synchronized (listeners).
		listeners =  Collections.synchronizedList(new ArrayList<BaseResponseHandler>());
	}

	@Override
	public void redeemCode(final String code, final String simSerialNumber) {

		// Nothing is queued once the executor has been shut down
		if (executor.isShutdown()) {
			return;
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {

                // Listeners are called on the worker thread, not on the thread that called
                // redeemCode.
                reportStartMessage();

                GetCodeStatusResponse redeemCodeStatusSync =  getRedeemCodeStatusSync(code);

                // There are three outcomes. A successful status response goes on to
                // redeemCodeSync, which reports for itself. Any other response reports failure
                // with that response's code. A null result, which follows an authorization error,
                // reports failure with null.
                if(redeemCodeStatusSync != null && urlHelper.isSuccessful(redeemCodeStatusSync)) {
                    Logger.debug(TAG, "redeem redeemCode," + "\nredeemCodeStatusSync: " + redeemCodeStatusSync +
                            "\n, redeemCodeStatusSync.getRawResponseBody(): " + redeemCodeStatusSync.getRawResponseBody() +
                            "\n, urlHelper.isSuccessful(redeemCodeStatusSync): " + urlHelper.isSuccessful(redeemCodeStatusSync) +
                            "\n, redeemCodeStatusSync.getResponseCode(): " + redeemCodeStatusSync.getResponseCode());

                    redeemCodeSync(code, simSerialNumber, redeemCodeStatusSync);
                } else if (redeemCodeStatusSync != null) {
                    Logger.debug(TAG, "redeem redeemCode code: " + code + "\n" +
                            "redeemCodeStatusSync: " + redeemCodeStatusSync + ", reportFinishMessage() reportFailureMessage(redeemCodeStatusSync.getResponseCode()): " + redeemCodeStatusSync.getResponseCode());

                    reportFinishMessage();
                    reportFailureMessage(redeemCodeStatusSync.getResponseCode());
                } else {
                    Logger.debug(TAG, "redeem redeemCode code: " + code + "\n" +
                            "redeemCodeStatusSync is null, reportFinishMessage() reportFailureMessage(null)");

                    reportFinishMessage();
                    reportFailureMessage(null);
                }
			}
		});
	}

	@Override
	public void registerCodeRedemptionListener(BaseResponseHandler baseResponseHandler) {
		synchronized (listeners) {
			// Null handlers and handlers already in the list are ignored, so each handler gets
			// each message once.
			if (baseResponseHandler != null && !listeners.contains(baseResponseHandler)) {
				listeners.add(baseResponseHandler);
			}
		}
	}

	@Override
	public void unRegisterCodeRedemptionListener(BaseResponseHandler baseResponseHandler) {
		synchronized (listeners) {
			// The check and the removal share one lock; removing a handler that was never
			// registered does nothing.
			if (listeners.contains(baseResponseHandler)) {
				listeners.remove(baseResponseHandler);
			}
		}
	}

    /**
     * Returns null after a GartabexAuthorizationException, once logout has been called.
     */
    private GetCodeStatusResponse getRedeemCodeStatusSync(String code) {
        // Stays null when the lookup throws, and the caller treats null as a failure.
        GetCodeStatusResponse result = null;
        try {
            result = networkService.getCodeStatus(code);
        } catch (GartabexAuthorizationException e) {
            userService.logout();
        }

        return result;
    }

	private void redeemCodeSync(String code, String simSerialNumber, GetCodeStatusResponse redeemCodeStatusSync) {

        RedeemCodeResponse redeemCodeResponse;

		// The request is built before the status switch, although only the ACTIVE case sends it.
		GartabexRequest gartabexRequest = new ActivateSimCardGartabexRequest(urlHelper.getRedeemCodeUrl(code, simSerialNumber), "POST", null);

        // Turns the status string from the lookup body into a CodeStatus, which selects one of the
        // cases below.
        MvnoService.CodeStatus codeStatus = mvnoService.getCodeStatus(redeemCodeStatusSync.getResponseBody().getStatus());
        switch (codeStatus) {
            case UNKNOWN:
                reportFinishMessage();
                reportFailureMessage(null);
                break;
            case ACTIVE:
                Logger.debug(TAG, "redeem redeemCodeSync() request: " + gartabexRequest +
                        "\n, request.getUrl(): " + gartabexRequest.getUrl() +
                        "\n, request.getHeaders(): " + gartabexRequest.getHeaders());

                // On an authorization error the method returns after logout without a finish or
                // failure message, so listeners that got the start message hear nothing more.
                try {
                    redeemCodeResponse = networkService.redeemCode(gartabexRequest, REDEEM_TIMEOUT);
                } catch (GartabexAuthorizationException e) {
                    userService.logout();
                    return;
                }

                Logger.debug(TAG, "redeem redeemCodeSync," + "\nredeemCodeResponse: " + redeemCodeResponse +
                        "\n, redeemCodeResponse.getRawResponseBody(): " + redeemCodeResponse.getRawResponseBody() +
                        "\n, redeemCodeResponse.getResponseBody()" + redeemCodeResponse.getResponseBody() +
                        "\n, urlHelper.isSuccessful(redeemCodeResponse): " + urlHelper.isSuccessful(redeemCodeResponse));

                // Check basic request/response status
                if (urlHelper.isSuccessful(redeemCodeResponse)) {
                    // Runs before the finish and success messages, so the refreshed user and the
                    // saved SIM status are already in place when listeners hear of success.
                    handleRedeemCodeResponse();
                    reportFinishMessage();
                    reportSuccessMessage(redeemCodeResponse.getResponseCode());
                } else {
                    reportFinishMessage();
                    // A failed redeem call reports the fixed 411 rather than the response's own
                    // code.
                    reportFailureMessage(411);
                }
                break;
            case REDEEMED:
                reportFinishMessage();
                reportFailureMessage(410);
                break;
            case INACTIVE:
                reportFinishMessage();
                reportFailureMessage(423);
                break;
            // Any other status sends no message at all after the start message.
            default:
                break;
        }
	}

	private void handleRedeemCodeResponse() {
		// Refreshes the user first, because the entitlement check below reads the logged-in user
		// that this fetch updates.
		userService.fetchUserSync("");
		mvnoService.fetchDataBalance();

		//Save simcard status
		if(userService != null && userService.getLoggedInUser() != null && EntitlementUtil.hasMVNOEntitlement(userService.getLoggedInUser())) {
			// Stores the ordinal of ACTIVE, so reordering the CodeStatus constants would change
			// the value that is saved. The timestamp is saved only together with the status, and
			// only for users with the MVNO entitlement.
			storageWrapper.saveSimStatus(MvnoService.CodeStatus.ACTIVE.ordinal());
			storageWrapper.saveSimStatusTimeStamp(System.currentTimeMillis());
		}
	}

	private void reportStartMessage() {
		synchronized (listeners) {
			for (BaseResponseHandler listener : listeners) {
				listener.sendStartMessage();
			}
		}
	}

	private void reportFinishMessage() {

		synchronized (listeners) {
			for (BaseResponseHandler listener : listeners) {
				listener.sendFinishMessage();
			}
		}
	}

	private void reportSuccessMessage(Object data) {

		synchronized (listeners) {
			for (BaseResponseHandler listener : listeners) {
				listener.sendSuccessMessage(data);
			}
		}
	}

	private void reportFailureMessage(Object data) {

		synchronized (listeners) {
			for (BaseResponseHandler listener : listeners) {
				listener.sendFailureMessage(data);
			}
		}
	}

	@Override
	public void destroy() {

		// shutdownNow interrupts the running redemption and drops queued ones; the new executor
		// lets later redeemCode calls be accepted again.
		synchronized (this) {

			// Shutdown, throwing away pending tasks
			executor.shutdownNow();

			// Create a new executor for other tasks
			executor = Executors.newFixedThreadPool(1);
		}
	}

	/**
	 * Pairs a code with a SIM serial number; it is set once in the constructor and exposed only
	 * through getters.
	 */
	private class RedeemCode {
	    private String code;
	    private String simSerialNumber;

	    public RedeemCode(final String code, final String simSerialNumber) {
	        this.code = code;
	        this.simSerialNumber = simSerialNumber;
        }

        public String getCode() {
	        return code;
        }

        public String getSimSerialNumber() {
	        return simSerialNumber;
        }
    }
}
