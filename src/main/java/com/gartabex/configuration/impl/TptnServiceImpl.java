/*
 * Requests phone numbers (TPTNs) for a persona and loads the list of locales that numbers can be
 * picked from. Work runs as background tasks on the injected executor, and results reach
 * registered TptnServiceListener objects as Runnables posted through the UIHandler. A
 * country-based request is retried by queuing a fresh task, up to three network attempts, using an
 * instance-wide counter and last-error code. A successful allocation is held in allocatedTptn
 * until a user refresh finishes, then reported once and cleared. Locale results are cached in two
 * maps whose age is tracked in a static timestamp.
 */
package com.gartabex.configuration.impl;

import com.neovisionaries.i18n.CountryCode;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.configuration.TptnServiceListener;
import com.gartabex.data.Balance;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.impl.AvailableLocalesImpl;
import com.gartabex.data.impl.GetNewTPTNByLocaleIdValuesImpl;
import com.gartabex.data.impl.GetTptnByLocaleImpl;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.network.NetworkService;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.GetAvailableLocalesResponse;
import com.gartabex.network.responses.GetNewTPTNByLocaleIdResponse;
import com.gartabex.network.responses.GetTptnResponse;
import com.gartabex.network.responses.TptnReclaimResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Also acts as a UserListener: only onFetchUserCompleted and onFetchUserFailed do anything, and
 * they finish a pending allocation.
 */
public class TptnServiceImpl implements TptnService, UserListener, Destroyable {

    private static final String TAG = "TptnServiceImpl";

    /**
     * Maximum number of network attempts for one getTptnSync chain; the fourth entry into
     * getTptnSync reports failure instead of calling the network.
     */
    private static final int GET_TPTN_RETRY_COUNT = 3;

    /**
     * Static, so every instance shares the locale cache age; it is set only after a successful
     * locale fetch and reset to 0 by destroy.
     */
    private static long LAST_FETCH_LOCALE_TIME = 0;

    /**
     * 1000 * 60 * 5 = 300000 ms. fetchLocales reuses the in-memory maps only while less than this
     * has passed since the last successful fetch.
     */
    private static long REFRESH_TIMEOUT = 1000 * 60 * 5; // 5minutes
    private static final String PLATFORM = "google";
    /**
     * Counts attempts across all getTptnSync calls on this instance, not per request token;
     * resetRetry sets it back to 0.
     */
    private int retry = 0;
    /**
     * Error reported when retries run out. 1004 is also the code used for a null response or an
     * unexpected status, and resetRetry restores it.
     */
    private int lastError = 1004;

    /**
     * Guarded by its own monitor in every method here that reads or changes it, including the
     * report helpers while they post Runnables.
     */
    private final List<TptnServiceListener> tptnServiceListeners;

    private NetworkService networkService;
    private UserService userService;
    private final NPAnalyticsManager npAnalyticsManager;
    private final FirebaseConfigService firebaseConfigService;

    /**
     * Division label mapped to the locale ids under it, rebuilt by fetchLocalesFromRemote and kept
     * in ascending key order after a fetch.
     */
    private HashMap<String, List<String>> stateHashMap = new HashMap<String, List<String>>();
    /**
     * Locale id mapped to subdivision label, holding only locales the server marked available.
     */
    private HashMap<String, String> areaCodeHashMap = new HashMap<String, String>();

    /**
     * Number from the last 200 response, kept until listeners have been told; setting it back to
     * null marks the allocation as reported.
     */
    private String allocatedTptn;
    private final Object tptnAllocationLock = new Object();
    private ExecutorService executorService;
    private UIHandler uiHandler;

    private StorageWrapper storageWrapper;

    /**
     * Order flags passed to sortByKey and sortByValue: ASC sorts ascending by compareTo, DESC
     * reverses it.
     */
    private final static boolean ASC = true;
    private final static boolean DESC = false;

    public TptnServiceImpl(NetworkService networkService, UserService userService, StorageWrapper wrapper, FirebaseConfigService firebaseConfigService,
                           ExecutorService executorService, UIHandler uiHandler, NPAnalyticsManager npAnalyticsManager) {

        this.networkService = networkService;
        this.userService = userService;
        this.executorService = executorService;
        this.uiHandler = uiHandler;
        this.storageWrapper = wrapper;
        this.npAnalyticsManager = npAnalyticsManager;
        this.firebaseConfigService = firebaseConfigService;
        tptnServiceListeners = new ArrayList<TptnServiceListener>();
        // Registration gives this service the user callbacks that complete a pending TPTN
        // allocation after a user refresh.
        userService.registerUserListener(this);
    }

    /**
     * Adding the same listener twice has no effect, so each listener gets one callback per event.
     */
    public void registerTptnServiceListener(TptnServiceListener listener) {

        synchronized (tptnServiceListeners) {
            if (!tptnServiceListeners.contains(listener)) {
                tptnServiceListeners.add(listener);
            }
        }
    }

    public void unregisterTptnServiceListener(TptnServiceListener listener) {

        synchronized (tptnServiceListeners) {
            tptnServiceListeners.remove(listener);
        }
    }


    /**
     * Same as the four-argument form with no reCAPTCHA token, so the request succeeds only if an
     * FCM token exists and neither the storage flags nor the remote config force reCAPTCHA.
     */
    public void getTptn(final String requestToken, final String personaId, final CountryCode countryCode) {

        getTptn(requestToken, personaId, countryCode, null);
    }

    public void getTptn(final String requestToken, final String personaId, final CountryCode countryCode, final String recatpchaToken) {

        // Once the executor is shut down or released the request is dropped and no listener hears about it.
        final ExecutorService executor = executorService;
        // Reading the field into a local keeps the null check and the execute call on the same
        // executor even if destroy clears the field in between.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    getTptnSync(requestToken, personaId, countryCode, recatpchaToken);
                }
            });
        }
    }

    /**
     * Runs on the calling thread. Order of checks: retry limit, then three reCAPTCHA gates, then
     * the forced-invalid-token flag, then the network call. Failures re-enter through
     * setErrorAndRetry, which queues a new task via getTptn. Example: three 404 responses give
     * retry 1, 2 and 3 with lastError 1002 each time; the fourth entry sees retry 4 > 3 and
     * reports 1002 to listeners, and the failure event logs 402.
     */
    public void getTptnSync(final String requestToken, final String personaId, final CountryCode countryCode, final String recaptchaToken) {

        retry++;
        // The counter is increased before the check, so with GET_TPTN_RETRY_COUNT of 3 the network
        // is called at most three times before failure is reported and the counter reset.
        if (retry > GET_TPTN_RETRY_COUNT) {
            reportGetTpntFailer(requestToken, lastError);
            sendRandomTptnAllocationFailure(lastError, userService);
            resetRetry();
            return;
        }

        // Device id is looked up only for a logged-in user and stays null otherwise; it is sent to
        // the server either way.
        String deviceId = null;
        if (userService != null && userService.isLoggedIn())
            deviceId = storageWrapper.getDeviceId(userService.getLoggedInUser().getCurrentPersona());

        String fcmToken = storageWrapper.getFcmPushToken();
        Logger.debug(TAG, "getTptnSync fcm " + fcmToken);
        Logger.debug(TAG, "getTptnSync recaptcha " + recaptchaToken);
        // Without an FCM push token a reCAPTCHA token is required; the chain ends here and
        // listeners are asked to supply one rather than told of failure.
        if (fcmToken == null || fcmToken.length() == 0) {
            if (recaptchaToken == null || recaptchaToken.length() == 0) {
                resetRetry();
                reportRecaptchaValidationRequired(requestToken);
                return;
            }
        }
        // A storage flag can force the same path as a missing push token even when an FCM token
        // exists.
        if (storageWrapper.isForceEmptyPushToken() && ((recaptchaToken == null || recaptchaToken.length() == 0))) {
            resetRetry();
            reportRecaptchaValidationRequired(requestToken);
            return;
        }

        // Remote config can also require reCAPTCHA for every request that arrives without one.
        if (firebaseConfigService.isForceRecaptcha() && Util.isEmpty(recaptchaToken)) {
            Logger.debug(TAG, "Force by the config to request recaptcha.");
            resetRetry();
            reportRecaptchaValidationRequired(requestToken);
            return;
        }

        // When this flag is set the network is not called. The thread waits up to 500 ms on this
        // object's monitor and then reports 403 straight to listeners, without the retry chain.
        if (storageWrapper.isForceInvalidPushToken()) {
            synchronized (this) {
                try {
                    this.wait(500);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            reportGetTpntFailer(requestToken, 403);
            return;
        }

        GetTptnResponse getTptnResponse = null;
        try {
            // The country is sent as its two-letter ISO 3166 code from CountryCode.getAlpha2.
            getTptnResponse = networkService.getTptnForCountry(personaId, countryCode.getAlpha2(), deviceId,
                    recaptchaToken, fcmToken, PLATFORM);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
            return;
        }

        if (getTptnResponse == null) {
            setErrorAndRetry(requestToken, personaId, countryCode, recaptchaToken, 1004);
            return;
        }

        // Server status maps to internal errors: 403 to 1001, 404 to 1002, other codes to 1004,
        // and a 200 with an empty body to 1003. Each one records the error and queues another
        // attempt.
        switch (getTptnResponse.getResponseCode()) {
            case 200:
                setAllocatedTptn(getTptnResponse.getResponseBody());

                Logger.debug(TAG, "Allocated TPTN: " + allocatedTptn);

                // fetchUserSync runs only for a non-empty number, so an empty 200 body goes to
                // retry with 1003.
                if (!Util.isEmpty(allocatedTptn)) {
                    // If onFetchUserCompleted runs during this call and reports the number, it
                    // clears allocatedTptn, and the check below then skips a second notification.
                    userService.fetchUserSync(requestToken);
                    if (!Util.isEmpty(allocatedTptn)) {
                        resetRetry();
                        sendRandomTptnAllocationSuccess(allocatedTptn, userService);
                        // Notify anyone listening to the tptn service listener that we have allocated a new tptn to the indicated persona
                        synchronized (tptnServiceListeners) {
                            for (final TptnServiceListener listener : tptnServiceListeners) {
                                final String finalAllocatedTptn = allocatedTptn;
                                uiHandler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        listener.onTptnAllocationSucceeded(requestToken, finalAllocatedTptn);
                                    }
                                });
                            }
                            // Cleared inside the listener lock after all Runnables are posted;
                            // each Runnable already holds its own copy of the number.
                            setAllocatedTptn(null);
                        }
                    }
                } else {
                    setErrorAndRetry(requestToken, personaId, countryCode, recaptchaToken, 1003);
                }
                break;
            case 403:
                setErrorAndRetry(requestToken, personaId, countryCode, recaptchaToken, 1001);
                break;
            case 404:
                setErrorAndRetry(requestToken, personaId, countryCode, recaptchaToken, 1002);
                break;
            default:
                setErrorAndRetry(requestToken, personaId, countryCode, recaptchaToken, 1004);
                break;
        }
    }

    /**
     * Posts one failure Runnable per listener with the final error code; called when retries run
     * out and from the forced-invalid-token path with 403.
     */
    private void reportGetTpntFailer(final String requestToken, final int code) {

        synchronized (tptnServiceListeners) {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onTptnAllocationFailed(requestToken, code);
                    }
                });
            }
        }
    }

    /**
     * Logs an analytics event with the number and, for a logged-in user, the NUM_NPTN_CHANGED
     * balance as a string.
     */
    private void sendRandomTptnAllocationSuccess(String tptn, UserService userService) {

        HashMap<String, String> event = new HashMap<String, String>();
        event.put("phonenumber", tptn);

        if (userService != null && userService.getLoggedInUser() != null) {
            event.put("numtnchanges",
                    String.valueOf(userService.getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED)));
        }

        npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("getTnSuccess", event);
    }

    /**
     * Same event shape as the success event but keyed by error code; the code is remapped for
     * analytics before logging.
     */
    private void sendRandomTptnAllocationFailure(int failureCode, UserService userService) {

        HashMap<String, String> event = new HashMap<String, String>();

        // Only 1004 and 1002 are remapped, to 404 and 402; 1001, 1003 and any other code are
        // logged unchanged.
        if (failureCode == 1004) {
            failureCode = 404;
        } else if (failureCode == 1002) {
            failureCode = 402;
        }

        event.put("errorcode", String.valueOf(failureCode));
        if (userService != null && userService.getLoggedInUser() != null) {
            event.put("numtnchanges",
                    String.valueOf(userService.getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED)));
        }

        npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("getTnFailure", event);
    }

    /**
     * Chooses between the cached maps and a remote fetch. The cache is used only when the last
     * successful fetch is within REFRESH_TIMEOUT and both maps are non-empty; userCountry is not
     * compared with the cached country.
     */
    public void fetchLocales(final String userCountry) {

        // LAST_FETCH_LOCALE_TIME starts at 0 and is reset to 0 by destroy, so the first call after
        // either always fetches remotely.
        if (System.currentTimeMillis() - LAST_FETCH_LOCALE_TIME > REFRESH_TIMEOUT) {
            Logger.debug(TAG, "fetchLocales has crossed 5 minutes threshold or locales are different. locale: " + userCountry);

            if (!executorService.isShutdown()) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        fetchLocalesFromRemote(userCountry);
                    }
                });
            }
        } else {
            // Cached results are reported on the calling thread's turn without a network call, but
            // listeners still receive them through the UI handler.
            if (stateHashMap.size() > 0 && areaCodeHashMap.size() > 0) {
                Logger.debug(TAG, "fetchLocales fetching from memory.");
                reportFetchAvailableLocaleSuccess(stateHashMap, areaCodeHashMap);
            } else {
                Logger.debug(TAG, "fetchLocales No hashmaps found in memory lets fetch from remote.");
                if (!executorService.isShutdown()) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            fetchLocalesFromRemote(userCountry);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the calling thread and reports only through listener callbacks. Both maps are
     * emptied first, so if this call fails the next fetchLocales falls through to a remote fetch
     * instead of reusing stale data.
     */
    public void fetchLocalesFromRemote(String country) {

        stateHashMap = new HashMap<String, List<String>>();
        areaCodeHashMap = new HashMap<String, String>();

        HashMap<String, List<String>> hashMap = new HashMap<String, List<String>>();
        HashMap<String, String> areaCodeHashMapTemp = new HashMap<String, String>();
        try {
            GetAvailableLocalesResponse getAvailableLocalesResponse = null;
            AvailableLocalesImpl getAvailableLocalesImpl = null;

            if (networkService != null) {
                getAvailableLocalesResponse = networkService.getAvailableLocales(country);
            }
            if (getAvailableLocalesResponse != null) {
                getAvailableLocalesImpl = getAvailableLocalesResponse.getResponseBody();
            }

            // When there is no response or no body, the switch is skipped and no listener callback
            // runs for this fetch.
            if (getAvailableLocalesImpl != null) {
                switch (getAvailableLocalesResponse.getResponseCode()) {
                    case 200:

                        // A 200 with no locales is reported as a failure with the string "200:
                        // Null response".
                        if (getAvailableLocalesImpl.tptnLocales != null && getAvailableLocalesImpl.tptnLocales.length > 0) {

                            // Fall back to the requested country when the response names none
                            if (getAvailableLocalesImpl.responseCountry == null || getAvailableLocalesImpl.responseCountry.length() <= 0) {
                                getAvailableLocalesImpl.responseCountry = country;
                            }
                            // Only locales whose country matches responseCountry, ignoring case,
                            // are kept. Example: (US, CA, a1, available, X), (US, CA, a2, not
                            // available, Y) and (US, NY, b1, available, Z) give state map {CA:
                            // [a1, a2], NY: [b1]} and area map {a1: X, b1: Z}.
                            for (int i = 0; i < getAvailableLocalesImpl.tptnLocales.length; i++) {
                                if (getAvailableLocalesImpl.tptnLocales[i].getCountry().equalsIgnoreCase(getAvailableLocalesImpl.responseCountry)) {

                                    // Locale ids are grouped under their division label in
                                    // response order; every matching locale is listed whatever its
                                    // availability.
                                    if (hashMap.containsKey(getAvailableLocalesImpl.tptnLocales[i].getDivisionLabel())) {
                                        List<String> list = hashMap.get(getAvailableLocalesImpl.tptnLocales[i].getDivisionLabel());
                                        list.add(getAvailableLocalesImpl.tptnLocales[i].getLocaleId());
                                    } else {
                                        List<String> list = new ArrayList<String>();
                                        list.add(getAvailableLocalesImpl.tptnLocales[i].getLocaleId());
                                        hashMap.put(getAvailableLocalesImpl.tptnLocales[i].getDivisionLabel(), list);
                                    }

                                    // Only available locales get an area entry, so the area map
                                    // can have fewer ids than the state lists.
                                    if (getAvailableLocalesImpl.tptnLocales[i].getAvailable()) {
                                        areaCodeHashMapTemp.put(getAvailableLocalesImpl.tptnLocales[i].getLocaleId(),
                                                getAvailableLocalesImpl.tptnLocales[i].getSubdivisionLabel());
                                    }
                                }
                            }
                            // sortByKey returns a LinkedHashMap, which extends HashMap, so the
                            // cast succeeds and keeps the ascending key order for iteration.
                            stateHashMap = (HashMap<String, List<String>>) sortByKey(hashMap, ASC);
                            areaCodeHashMap = areaCodeHashMapTemp;

                            // store fetched value for last
                            reportFetchAvailableLocaleSuccess(stateHashMap, areaCodeHashMap);
                            // Set after listeners are notified and only on this success path, so
                            // failed fetches never start the cache window.
                            LAST_FETCH_LOCALE_TIME = System.currentTimeMillis();
                        } else {
                            reportFetchAvailableLocaleFailure("200: Null response");
                        }
                        break;
                    case 400:
                        reportFetchAvailableLocaleFailure(getAvailableLocalesResponse.getResponseCode());
                        break;
                    case 500:
                        reportFetchAvailableLocaleFailure(getAvailableLocalesResponse.getResponseCode());
                        break;
                    default:
                        Logger.debug(TAG, "getAvailableLocalesResponse.getResponseCode(): " + getAvailableLocalesResponse.getResponseCode());
                        reportFetchAvailableLocaleFailure(getAvailableLocalesResponse.getResponseCode());
                        break;
                }
            }
        } catch (GartabexAuthorizationException e) {
            Logger.error(TAG, e);

            reportFetchAvailableLocaleFailure("GartabexAuthorizationException");

            userService.logout();
        }
    }

    /**
     * Allocates a number for a chosen locale id on a background task. It uses the same reCAPTCHA
     * gates as getTptnSync but passes a null request token and has no retry; the server must
     * answer 201 with a non-empty phone number for success.
     */
    public void getNewTPTNByLocaleId(final String localeId, final String recaptchaToken) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // An empty persona id, when no user is logged in, makes the check below skip
                    // the request, and the task then ends with no listener callback.
                    String personaId = "";
                    GetNewTPTNByLocaleIdResponse getTptnByLocaleResponse = null;

                    if (userService != null && userService.isLoggedIn()) {
                        personaId = userService.getLoggedInUser().getCurrentPersona().getId();
                    }

                    String deviceId = null;
                    if (userService != null && userService.isLoggedIn())
                        deviceId = storageWrapper.getDeviceId(userService.getLoggedInUser().getCurrentPersona());

                    String fcmToken = storageWrapper.getFcmPushToken();
                    Logger.debug(TAG, "getNewTPTNByLocaleId " + fcmToken);
                    // Each reCAPTCHA gate here asks listeners with a null request token, since
                    // this path has no token to tie the answer to.
                    if (fcmToken == null || fcmToken.length() == 0) {
                        if (recaptchaToken == null || recaptchaToken.length() == 0) {
                            Logger.debug(TAG, "reportRecaptchaValidationRequired ");
                            reportRecaptchaValidationRequired(null);
                            return;
                        }
                    }
                    if (storageWrapper.isForceEmptyPushToken() && ((recaptchaToken == null || recaptchaToken.length() == 0))) {
                        Logger.debug(TAG, "reportRecaptchaValidationRequired ");
                        reportRecaptchaValidationRequired(null);
                        return;
                    }

                    if (firebaseConfigService.isForceRecaptcha() && Util.isEmpty(recaptchaToken)) {
                        Logger.debug(TAG, "Force by the config to request recaptcha.");
                        reportRecaptchaValidationRequired(null);
                        return;
                    }

                    if (storageWrapper.isForceInvalidPushToken()) {
                        Logger.debug(TAG, "isForceInvalidPushToken true");
                        // Inside this Runnable, this is the Runnable itself, so the wait only
                        // pauses the task for up to 500 ms before reporting 403.
                        synchronized (this) {
                            try {
                                this.wait(500);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                        reportGetNewTptnByLocaleIdFailure(403);
                        return;
                    }

                    if (personaId != null && personaId.length() > 0 && localeId != null && localeId.length() > 0) {
                        Logger.debug(TAG, "getNewTPTNByLocaleId, personaId: " + personaId + ", localeId: " + localeId);

                        try {
                            GetNewTPTNByLocaleIdValuesImpl getNewTPTNByLocaleIdValuesImpl = new GetNewTPTNByLocaleIdValuesImpl
                                    (localeId, deviceId, recaptchaToken, fcmToken, PLATFORM);
                            getTptnByLocaleResponse = networkService.getNewTPTNByLocaleId(personaId, getNewTPTNByLocaleIdValuesImpl);
                        } catch (GartabexAuthorizationException e) {
                            reportGetNewTptnByLocaleIdFailure("GartabexAuthorizationException");
                            e.printStackTrace();
                            userService.logout();
                            return;
                        }

                        if (getTptnByLocaleResponse != null) {
                            // Only 201 counts as success here, whereas getTptnSync expects 200;
                            // other statuses are passed to listeners as an Integer.
                            if (getTptnByLocaleResponse.getResponseCode() == 201) {
                                if (getTptnByLocaleResponse.getResponseBody() != null) {
                                    GetTptnByLocaleImpl getTptnByLocaleImpl = getTptnByLocaleResponse.getResponseBody();

                                    if (getTptnByLocaleImpl.getPhoneNumber() != null && getTptnByLocaleImpl.getPhoneNumber().length() > 0) {

                                        // User data is refreshed before success is reported, so
                                        // listeners see the updated user when the callback
                                        // arrives.
                                        userService.fetchUserSync(null);

                                        reportGetNewTptnByLocaleIdSuccess(getTptnByLocaleImpl.getPhoneNumber());
                                    } else {
                                        reportGetNewTptnByLocaleIdFailure("201: No tptn sent");
                                    }
                                } else {
                                    reportGetNewTptnByLocaleIdFailure("201: No tptn sent");
                                }
                            } else {
                                Logger.debug(TAG, "getNewTPTNByLocaleIdResponse.getResponseCode(): " + getTptnByLocaleResponse.getResponseCode());
                                reportGetNewTptnByLocaleIdFailure(getTptnByLocaleResponse.getResponseCode());
                            }
                        } else {
                            reportGetNewTptnByLocaleIdFailure("null on GetTptnByLocale");
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the entries, sorts them by key with compareTo (reversed when order is DESC) and
     * rebuilds a LinkedHashMap in that order. Keys must be non-null since compareTo is called on
     * them; the lists are shared with the input map, not copied.
     */
    private static Map<String, List<String>> sortByKey(final Map<String, List<String>> map, final boolean order) {

        List<Map.Entry<String, List<String>>> list = new LinkedList<Map.Entry<String, List<String>>>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, List<String>>>() {

            public int compare(final Map.Entry<String, List<String>> o1, final Map.Entry<String, List<String>> o2) {

                if (order) {
                    return o1.getKey().compareTo(o2.getKey());
                } else {
                    return o2.getKey().compareTo(o1.getKey());
                }
            }
        });

        // LinkedHashMap keeps insertion order, which is the sorted order; a plain HashMap would
        // lose it.
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        for (final Map.Entry<String, List<String>> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Same approach as sortByKey but compares values, so every value must be non-null; equal
     * values keep their relative order because Collections.sort is stable.
     */
    private static Map<String, String> sortByValue(final Map<String, String> map, final boolean order) {

        List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {

            public int compare(final Map.Entry<String, String> o1, final Map.Entry<String, String> o2) {

                if (order) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return o2.getValue().compareTo(o1.getValue());
                }
            }
        });

        Map<String, String> result = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, String> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * The Finish callback is posted before the success callback for each listener, so listeners
     * get Finish first when the handler runs posts in order.
     */
    private void reportFetchAvailableLocaleSuccess(final HashMap<String, List<String>> mStateHashMap, final HashMap<String, String> mAreaCodeHashMap) {

        reportFetchAvailableLocaleFinish();
        
        synchronized (tptnServiceListeners) {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onFetchAvailableLocaleSuccess(mStateHashMap, mAreaCodeHashMap);
                    }
                });
            }
        }
    }

    /**
     * The payload is either an Integer status code or a String description, so listeners get an
     * Object and must check its type.
     */
    private void reportFetchAvailableLocaleFailure(final Object object) {

        reportFetchAvailableLocaleFinish();
        
        synchronized (tptnServiceListeners) {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onFetchAvailableLocaleFailure(object);
                    }
                });
            }
        }
    }
    
    private void reportFetchAvailableLocaleFinish() {

        synchronized (tptnServiceListeners)
        {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onFetchAvailableLocaleFinish();
                    }
                });
            }
        }
    }
    
    /**
     * Unlike the other report helpers, this posts one delayed Runnable for all listeners instead
     * of one per listener.
     */
    private void reportRecaptchaValidationRequired(final String requestToken) {
        synchronized (tptnServiceListeners) {
            // One Runnable walks the listener list on the UI thread when it runs, so it sees
            // listeners as they are then, not when posted. The outer lock covers only the posting;
            // the Runnable copies the list under the same lock before walking it.
            // 700 is passed through to UIHandler.
            uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final List<TptnServiceListener> listeners;
                            synchronized (tptnServiceListeners) {
                                listeners = new ArrayList<TptnServiceListener>(tptnServiceListeners);
                            }
                            for (final TptnServiceListener listener : listeners) {
                                Logger.debug(TAG, "reportRecaptchaValidationRequired listener " + listener);
                                listener.onRecaptchaValidationRequired(requestToken);
                            }
                        }
                    },
                    700);
        }
    }

    /**
     * Posts Finish and then success with the allocated number; listeners tell locale-based results
     * apart from getTptnSync results by which callback fires.
     */
    private void reportGetNewTptnByLocaleIdSuccess(final String tptn) {

        reportGetNewTptnByLocaleIdFinish();
        
        synchronized (tptnServiceListeners) {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onGetNewTptnByLocaleSuccess(tptn);
                    }
                });
            }
        }
    }
    
    /**
     * Failure payload is an Integer status code or a String description, as with the locale fetch
     * failure.
     */
    private void reportGetNewTptnByLocaleIdFailure(final Object object) {

        reportGetNewTptnByLocaleIdFinish();
        
        synchronized (tptnServiceListeners) {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onGetNewTptnByLocaleFailure(object);
                    }
                });
            }
        }
    }
    
    private void reportGetNewTptnByLocaleIdFinish() {

        synchronized (tptnServiceListeners)
        {
            for (final TptnServiceListener listener : tptnServiceListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onGetNewTptnByLocaleIdFinish();
                    }
                });
            }
        }
    }

    /**
     * Runs on the calling thread with no executor, so it blocks for the network call. It returns
     * true only for a 200 response and false when the network service is gone or the call fails.
     */
    @Override
    public boolean reclaimTptn(Persona persona, Tptn tptn) {

        TptnReclaimResponse reclaimTptnResponse = null;

        if (networkService != null) {
            reclaimTptnResponse = networkService.reclaimTptn(persona, tptn);
        }

        if (reclaimTptnResponse != null && reclaimTptnResponse.getResponseCode() == 200) {
            return true;
        }
        return false;
    }

    @Override
    public void onAvatarUploadSuccess(Object object) {
    }

    @Override
    public void onAvatarUploadFailed(int statusCode, Object object) {
    }

    @Override
    public void onErrorDeletingMatchable() {
    }

    @Override
    public void onMatchableDeleted() {
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledger) {
    }

    /**
     * Reports a pending allocation once: it posts success to every listener with the stored
     * number, then clears it under the listener lock. When nothing is pending, as after
     * fetchUserSync(null) in the locale path, it does nothing.
     */
    @Override
    public void onFetchUserCompleted(final String requestToken) {

        if (!Util.isEmpty(allocatedTptn)) {
            resetRetry();
            // Notify anyone listening to the tptn service listener that we
            // have allocated a new tptn to the indicated persona
            synchronized (tptnServiceListeners) {
                for (final TptnServiceListener listener : tptnServiceListeners) {
                    final String finalAllocatedTptn = allocatedTptn;
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTptnAllocationSucceeded(requestToken,finalAllocatedTptn);
                        }
                    });
                }

                setAllocatedTptn(null);
            }
        }
    }

    /**
     * Delegating to onFetchUserCompleted means a pending allocation is still reported even when
     * the user refresh fails.
     */
    @Override
    public void onFetchUserFailed(String requestToken) {

        Logger.debug(TAG, "onFetchUserFailed() " + requestToken);

        onFetchUserCompleted(requestToken);
    }

    @Override
    public void onDeviceDeregistered()
    {
    }

    @Override
    public void onUserDeviceUpdateFailed(int statusCode) {
        // intentionally blank
    }

    @Override
    public void onUserDeviceUpdateComplete() {
        // intentionally blank
    }

    @Override
    public void onUserBalanceUpdated() {
        // intentionally blank
    }

    /**
     * The assignment is done under tptnAllocationLock, the same lock destroy uses when it clears
     * the field.
     */
    private void setAllocatedTptn(String tptn) {

        synchronized (tptnAllocationLock) {
            allocatedTptn = tptn;
        }
    }

    /**
     * Synchronized on the instance; restores both the attempt counter and the default error code
     * so the next chain starts fresh.
     */
    private synchronized void resetRetry() {
        retry = 0;
        lastError = 1004;
    }

    /**
     * lastError is recorded before queuing, so if the next attempt hits the retry limit it reports
     * this error.
     */
    private void setErrorAndRetry(String requestToken, String personaId, CountryCode countryCode, String recaptchaToken, int error) {

        lastError = error;
        // The retry runs as a new executor task, not a recursive call, so the stack does not grow
        // with each attempt.
        getTptn(requestToken, personaId, countryCode, recaptchaToken);
    }

    /**
     * Resets counters, clears dependencies, listeners and any pending number. After this, getTptn
     * drops requests because the executor is null.
     */
    @Override
    public void destroy() {

        retry = 0;
        // Resetting the static timestamp makes the next locale request on any instance go to the
        // server.
        LAST_FETCH_LOCALE_TIME = 0;
        lastError = -1;

        // Nulling the network service makes reclaimTptn return false and a remote locale fetch end
        // with no callback.
        networkService = null;
        userService = null;
        executorService = null;
        uiHandler = null;

        synchronized (tptnServiceListeners) {
            tptnServiceListeners.clear();
        }

        synchronized (tptnAllocationLock) {
            allocatedTptn = null;
        }

    }
}
