/*
 * Fetches the data balance and reports it. fetchDataBalance needs a UserService set through
 * setUserService and a logged-in user. It then starts a new thread, stores the balance and its
 * time stamp on success, and posts one notification to a snapshot of the listeners either way. The
 * getters read storage only, never the network. resendCode follows the same thread-then-UI-thread
 * path for a single listener. Returning to the foreground after a delay triggers a fetch only when
 * the stored SIM status is ACTIVE.
 */
package com.gartabex.mvno.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.mvno.MvnoListener;
import com.gartabex.mvno.MvnoService;
import com.gartabex.mvno.MvnoWrapper;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.DataBalanceResponse;
import com.gartabex.network.responses.ResendCodeResponse;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The MVNO (SIM) data balance: fetched from the backend, kept in storage with its time stamp,
 * and reported to the registered listeners on the UI thread.
 */
public class MvnoServiceImpl implements MvnoService {

    private static final String TAG = MvnoServiceImpl.class.getSimpleName();

    /** Key of the data balance (in MB) in the data balance response body. */
    static final String KEY_DATA_BALANCE = "dataBalance";

    /**
     * Guarded by its own monitor; registration, removal, the UI-thread snapshot and destroy all
     * lock it.
     */
    private final List<MvnoListener> listeners = new ArrayList<MvnoListener>();

    private final NPAnalyticsManager npAnalyticsManager;

    private final StorageWrapper storage;

    private final UIHandler uiHandler;

    private final NetworkService networkService;

    private final UrlHelper urlHelper;

    private final MvnoWrapper mvnoWrapper;

    /**
     * Set after construction; while it is null, fetchDataBalance returns at once.
     */
    private UserService userService;

    public MvnoServiceImpl(final NPAnalyticsManager npAnalyticsManager, final StorageWrapper storage,
                           final UIHandler uiHandler, final NetworkService networkService,
                           final UrlHelper urlHelper, final MvnoWrapper mvnoWrapper) {
        this.npAnalyticsManager = npAnalyticsManager;
        this.storage = storage;
        this.uiHandler = uiHandler;
        this.networkService = networkService;
        this.urlHelper = urlHelper;
        this.mvnoWrapper = mvnoWrapper;
    }

    @Override
    public void setUserService(final UserService userService) {
        this.userService = userService;
    }

    @Override
    public void registerMvnoListener(final MvnoListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unRegisterMvnoListener(final MvnoListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fetches the data balance on a background thread. Only a logged in user has one.
     */
    @Override
    public void fetchDataBalance() {
        // No user service or no logged-in user: no thread starts and no listener is notified.
        if (userService == null || !userService.isLoggedIn()) {
            return;
        }
        // Each call starts its own thread named after the class, so overlapping calls run in
        // parallel and each one notifies the listeners once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DataBalanceResponse response = networkService.getDataBalance();
                    if (response != null && urlHelper.isSuccessful(response.getResponseCode())
                            && response.getRawResponseBody() != null) {
                        final JSONObject body = new JSONObject(response.getRawResponseBody());
                        // When the body has no dataBalance key, the stored balance is written back
                        // unchanged, so only the time stamp moves; e.g. body {} with 250 stored
                        // keeps 250.
                        storage.saveDataBalance(body.optInt(KEY_DATA_BALANCE, storage.getDataBalance()));
                        storage.saveTimeStampDataBalance(System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    // Network and JSON errors are only logged; storage keeps its previous values.
                    Logger.error(TAG, "fetchDataBalance failed: " + e.getMessage());
                }
                // This runs after success and failure alike, so listeners should read
                // getDataBalance and getTimeStampDataBalance again rather than assume new data.
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<MvnoListener> copy;
                        synchronized (listeners) {
                            copy = new ArrayList<MvnoListener>(listeners);
                        }
                        for (MvnoListener listener : copy) {
                            listener.onFetchDataBalanceCompleted();
                        }
                    }
                });
            }
        }, TAG).start();
    }

    @Override
    public void resendCode(final String email, final ResendCodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false on an exception, or on a null or unsuccessful response.
                boolean sent = false;
                try {
                    final ResendCodeResponse response = networkService.resendCode(email);
                    sent = response != null && urlHelper.isSuccessful(response.getResponseCode());
                } catch (Exception e) {
                    Logger.error(TAG, "resendCode failed: " + e.getMessage());
                }
                // Copied into a final local so the inner Runnable can capture it.
                final boolean result = sent;
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResendCodeCompleted(result);
                    }
                });
            }
        }, TAG).start();
    }

    @Override
    public void refreshUserDataBalance() {
        // Same path as fetchDataBalance, login check included.
        fetchDataBalance();
    }

    @Override
    public String getDataBalance() {
        // The stored number as a decimal string; e.g. 250 becomes "250".
        return String.valueOf(storage.getDataBalance());
    }

    @Override
    public long getTimeStampDataBalance() {
        return storage.getTimeStampDataBalance();
    }

    /**
     * Maps the status string of a redeemed code (case-insensitive) to a CodeStatus; anything
     * unknown is UNKNOWN.
     */
    @Override
    public CodeStatus getCodeStatus(final String status) {
        if (status != null) {
            for (CodeStatus codeStatus : CodeStatus.values()) {
                // Case and surrounding whitespace are ignored, so " Active " gives ACTIVE.
                if (codeStatus.name().equalsIgnoreCase(status.trim())) {
                    return codeStatus;
                }
            }
        }
        // Reached by null as well as by any unmatched string.
        return CodeStatus.UNKNOWN;
    }

    /**
     * No work on these three state changes; only changedToForegroundFromDelayed reacts.
     */
    @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    /** Coming back after a while refreshes the balance of an active SIM. */
    @Override
    public void changedToForegroundFromDelayed() {
        // Any stored status other than ACTIVE skips the fetch, and the fetch itself still needs a
        // logged-in user.
        if (storage.getSimStatus() == CodeStatus.ACTIVE) {
            fetchDataBalance();
        }
    }

    @Override
    public void destroy() {
        // A fetch already in flight still posts to the UI thread, but it finds an empty list
        // unless a listener registers again.
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
