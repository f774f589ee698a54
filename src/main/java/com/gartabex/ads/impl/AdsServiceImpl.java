/*
 * Coordinates ad and earning providers. Interstitial loading is forwarded to an AdsWrapper, and
 * several EarningsWrapper providers are initialised with data from the logged-in user. The
 * provider that serves a rewarded video is chosen by a priority read from remote config. The
 * constructor registers for config callbacks and builds the priority-sorted earningsWrapperList,
 * and every config load rebuilds it. showVideos asks the provider at videoAdsPriorityIndex, and a
 * NO_VIDEO or FAILED result coming back through internalEarningListener advances the index and
 * retries, while a shown video resets it to zero. Provider callbacks are re-posted to the UI
 * thread once per registered listener.
 */
package com.gartabex.ads.impl;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.location.LocationService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The four app-state callbacks are empty, so of the listener roles only the config callback
 * changes behavior here.
 */
public class AdsServiceImpl implements AdsService, GartaBexAPI.StateChangeListener, Destroyable, FireBaseConfigurationListener {

    /**
     * Remembered by showVideos together with videoEarningCookie so that a failed video can be
     * re-requested from the next provider with the same arguments.
     */
    private String videoEarningPlacementType;
    private EarningCookie videoEarningCookie;
    private final String TAG = AdsServiceImpl.class.getSimpleName();
    private AdsWrapper adsWrapper;
    private UIHandler uiHandler;
    private FirebaseConfigService firebaseConfigurationService;
    private StorageWrapper storageWrapper;
    private UserService userService;
    private LocationService locationService;
    private int conversationViewed;
    /**
     * The offer-wall and game-demo wrappers are held separately and initialised on their own in
     * initEarning, whether or not they also appear in the priority list.
     */
    private final EarningsWrapper tapjoyEarningsWrapper;
    private final EarningsWrapper appOnboardEarningsWrapper;
    /**
     * Full candidate list given at construction; this class never changes it and rebuilds
     * earningsWrapperList from it on every refresh.
     */
    private List<EarningsWrapper> initialEarningsWrapperList;
    /**
     * Holds only providers whose video priority isn't -1, sorted by ascending priority so index 0
     * is asked first; compound operations lock on the list object itself.
     */
    private List<EarningsWrapper> earningsWrapperList = Collections.synchronizedList(new ArrayList<EarningsWrapper>());
    /**
     * Position in earningsWrapperList of the provider asked for the next video; set back to 0 on
     * every rebuild, on a shown video, and after the last provider fails.
     */
    private int videoAdsPriorityIndex = 0;
    /**
     * Registered outside listeners; addEarningListener keeps each one at most once, judged by
     * equals.
     */
    private final List<EarningServiceListener> earningServiceListeners = Collections.synchronizedList(new ArrayList<EarningServiceListener>());
    /**
     * Passed to every provider in init, so provider callbacks reach this service first for video
     * fallback before being fanned out to earningServiceListeners.
     */
    private final EarningServiceListenerImpl internalEarningListener;
    /**
     * One worker thread, so asynchronous initEarning calls run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unused")
    private final String KEY_FOREGROUNDS_TODAY = "com.gartabex.ads.impl.KEY_FOREGROUNDS_TODAY";

    @SuppressWarnings("unused")
    public AdsServiceImpl(final AdsWrapper adsWrapper,
                          final UIHandler uiHandler, final FirebaseConfigService firebaseConfigurationService,
                          final StorageWrapper storageWrapper, final UserService userService,
                          final LocationService locationService, final EarningsWrapper tapjoyEarningsWrapper,
                          final EarningsWrapper appOnboardEarningsWrapper, final List<EarningsWrapper> initialEarningsWrapperList) {
        // internalEarningListener must exist before any provider is initialised, since initEarning
        // hands it to each one.
        this.adsWrapper = adsWrapper;
        this.internalEarningListener = new EarningServiceListenerImpl(uiHandler);
        this.firebaseConfigurationService = firebaseConfigurationService;
        this.firebaseConfigurationService.registerFireBaseConfigurationListener(this);
        this.storageWrapper = storageWrapper;
        this.userService = userService;
        this.locationService = locationService;
        this.conversationViewed = 0;
        this.tapjoyEarningsWrapper = tapjoyEarningsWrapper;
        this.appOnboardEarningsWrapper = appOnboardEarningsWrapper;
        this.initialEarningsWrapperList = initialEarningsWrapperList;
        this.videoAdsPriorityIndex = 0;
        this.uiHandler = uiHandler;
        // Builds the list from the current config right away, so showVideos and the lifecycle
        // calls have providers before any config-loaded callback arrives.
        refreshEarningWrapperList();
    }

    /**
     * Priorities are loaded first because the build filters on them and the sort orders by them;
     * build and sort share one lock so the lifecycle loops and initEarning never see a cleared or
     * half-sorted list. The inner synchronized block re-enters the same monitor.
     */
    private void refreshEarningWrapperList() {
        loadVideoAdPriorityFromConfig();
        synchronized (earningsWrapperList) {
            buildEarningsWrapperListBasedOnPriority();
            sortEarningsWrapperList();
        }
    }

    /**
     * Each wrapper reads its own priority from the config service; with no candidates or no
     * service the step is skipped and priorities keep their previous values.
     */
    private void loadVideoAdPriorityFromConfig() {
        // load video ad priorities from remoteConfig
        if (initialEarningsWrapperList != null && initialEarningsWrapperList.size() > 0 && firebaseConfigurationService != null) {
            for (EarningsWrapper earningsWrapper : initialEarningsWrapperList) {
                earningsWrapper.loadVideoAdPriorityFromConfig(firebaseConfigurationService);
            }
        }
    }

    /**
     * Example: candidates A with priority 2, B with -1 and C with 0 give the list [A, C] before
     * sorting. The index is reset because the old one may point past a shorter new list.
     */
    private void buildEarningsWrapperListBasedOnPriority() {
        if (earningsWrapperList != null) {
            synchronized (earningsWrapperList) {
                earningsWrapperList.clear();
                videoAdsPriorityIndex = 0;
            }

            if (initialEarningsWrapperList != null && initialEarningsWrapperList.size() > 0) {
                for (EarningsWrapper earningsWrapper : initialEarningsWrapperList) {
                    // A priority of -1 keeps a provider out of the video rotation and out of the
                    // lifecycle calls; null entries are skipped.
                    if (earningsWrapper != null && earningsWrapper.getVideoAdPriority() != -1) {
                        earningsWrapperList.add(earningsWrapper);
                    }
                }
            }
        }
    }

    private void sortEarningsWrapperList() {
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            // Ascending order, and Collections.sort is stable, so providers with equal priority
            // keep their order from the initial list. Example: [A(2), C(0)] becomes [C, A], so C
            // is asked for a video first.
            Collections.sort(earningsWrapperList, new Comparator<EarningsWrapper>() {
                @Override
                public int compare(EarningsWrapper o1, EarningsWrapper o2) {
                    if (o1.getVideoAdPriority() < o2.getVideoAdPriority()) {
                        return -1;
                    } else if (o1.getVideoAdPriority() == o2.getVideoAdPriority()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            Logger.debug(TAG, "sortEarningsWrapperList() earningsWrapperList: " + earningsWrapperList + ", earningsWrapperList.size(): " + earningsWrapperList.size());
        }
    }

    @Override
    public void changedToBackground() {
        // do nothing
    }

    @Override
    public void changedToBackgroundWithDelay() {
        // do nothing
    }

    @Override
    public void changedToForeground() {
        // do nothing
    }

    @Override
    public void changedToForegroundFromDelayed() {
        //do nothing
    }

    @Override
    public EarningServiceListener getEarningListeners() {
        return internalEarningListener;
    }

    /**
     * Nothing is loaded for a logged-in user with the ad-free entitlement; when userService is
     * null, ads are loaded.
     */
    @Override
    public void loadInterstitial(final Object context) {
        // only load interstitial if user is not adfree
        if (userService == null || !EntitlementUtil.hasAdFree(userService.getLoggedInUser())) {
            // The stored last-known location is preferred, locationService is the fallback, and
            // null is passed when neither yields one.
            Object location = null;
            if (storageWrapper != null) {
                location = storageWrapper.getLastKnownLocation();
            }

            if (location == null && locationService != null) {
                location = locationService.getLastKnownLocation();
            }
            adsWrapper.loadInterstitial(context, location);
        }
    }

    @Override
    public boolean isInterstitialAvailable() {
        // Returns false once destroy has cleared adsWrapper.
        return (adsWrapper != null && adsWrapper.isInterstitialAvailable());
    }

    @Override
    public Object getInterstitial() {
        return adsWrapper.getInterstitial();
    }

    @Override
    public void cleanUpInterstitial() {
        adsWrapper.cleanUpInterstitialAd();
    }

    @Override
    public void addEarningListener(EarningServiceListener earningListener) {
        //thread safe add
        synchronized (earningServiceListeners) {
            if (!earningServiceListeners.contains(earningListener)) {
                earningServiceListeners.add(earningListener);
            }
        }
    }

    @Override
    public void removeEarningListener(EarningServiceListener earningListener) {
        // Removal by equals; removing a listener that was never added does nothing.
        synchronized (earningServiceListeners) {
            if (earningServiceListeners.contains(earningListener)) {
                earningServiceListeners.remove(earningListener);
            }
        }
    }

    @Override
    public void increaseConversationViewed() {
        conversationViewed++;
    }

    /**
     * Lifecycle calls reach only providers in earningsWrapperList, under its lock so a concurrent
     * rebuild waits; the empty-list check before locking just skips the work.
     */
    @Override
    public void onStart(Object activity) {
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            synchronized (earningsWrapperList) {
                for (EarningsWrapper earningsWrapper : earningsWrapperList) {
                    earningsWrapper.onStart(activity);
                }
            }
        }
    }

    @Override
    public void onResume(Object activity) {
        // Same forwarding and locking as onStart.
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            synchronized (earningsWrapperList) {
                for (EarningsWrapper earningsWrapper : earningsWrapperList) {
                    earningsWrapper.onResume(activity);
                }
            }
        }
    }

    @Override
    public void onStop(Object activity) {
        // Same forwarding and locking as onStart.
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            synchronized (earningsWrapperList) {
                for (EarningsWrapper earningsWrapper : earningsWrapperList) {
                    earningsWrapper.onStop(activity);
                }
            }
        }
    }

    @Override
    public void onPause(Object activity) {
        // Same forwarding and locking as onStart.
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            synchronized (earningsWrapperList) {
                for (EarningsWrapper earningsWrapper : earningsWrapperList) {
                    earningsWrapper.onPause(activity);
                }
            }
        }
    }

    @Override
    public void onDestroy(Object activity) {
        // Same forwarding and locking as onStart.
        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            synchronized (earningsWrapperList) {
                for (EarningsWrapper earningsWrapper : earningsWrapperList) {
                    earningsWrapper.onDestroy(activity);
                }
            }
        }
    }

    @Override
    public void initEarning(final EarningCookie earningCookie, boolean synchronously) {
        // A synchronous call runs on the caller's thread; otherwise the work is queued on the
        // single executor, and once destroy has shut it down the request is silently dropped.
        if (synchronously) {
            initEarning(earningCookie);
        } else if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    initEarning(earningCookie);
                }
            });
        }

    }

    /**
     * Without a logged-in user, userId and currencyType stay empty strings while gender, country,
     * language and dob stay null, and providers are initialised with those values.
     */
    public void initEarning(final EarningCookie earningCookie) {
        String gender = null;
        String userId = "";
        String currencyType = "";
        String country = null;
        String language = null;
        Date dob = null;


        User user = null;
        if (userService != null && userService.isLoggedIn()) {
            user = userService.getLoggedInUser();
        }
        if (user != null) {
            userId = user.getUserId();
            currencyType = user.getCurrencyType();
            country = user.getCountry();
            language = user.getLocale();
            dob = user.getDateOfBirth();
            Persona persona = user.getCurrentPersona();
            if (persona != null) {
                gender = persona.getSex();
            }
        }
        // Returns early only when there is neither an offer-wall wrapper nor any provider in the
        // priority list.
        if (tapjoyEarningsWrapper == null && (earningsWrapperList == null || earningsWrapperList.size() <= 0)) {
            Logger.debug(TAG, "earningsWrapperList was null  and tapjoyEarningsWrapper == null-- can't initialize earning");
            return;
        }

        if (!Util.isEmpty(gender)) {
            Logger.debug(TAG, "initEarning -- gender: " + gender);
        } else {
            Logger.debug(TAG, "initEarning -- gender is empty or null");
        }

        if (!Util.isEmpty(userId)) {
            Logger.debug(TAG, "initEarning -- userId: " + userId);
        } else {
            Logger.debug(TAG, "initEarning -- userId is empty or null");
        }

        if (!Util.isEmpty(currencyType)) {
            Logger.debug(TAG, "initEarning -- currencyType: " + currencyType);
        } else {
            Logger.debug(TAG, "initEarning -- currencyType is empty or null");
        }

        if (!Util.isEmpty(country)) {
            Logger.debug(TAG, "initEarning -- country: " + country);
        } else {
            Logger.debug(TAG, "initEarning -- country is empty or null");
        }

        if (!Util.isEmpty(language)) {
            Logger.debug(TAG, "initEarning -- language: " + language);
        } else {
            Logger.debug(TAG, "initEarning -- language is empty or null");
        }

        if (dob != null) {
            Logger.debug(TAG, "initEarning -- dob: " + dob.toString());
        } else {
            Logger.debug(TAG, "initEarning -- dob is null");
        }

        // The two dedicated wrappers are initialised before the priority list is walked.
        if (tapjoyEarningsWrapper != null) {
            Logger.debug(TAG, "initEarning -- Initializing tapjoy: " + tapjoyEarningsWrapper);
            tapjoyEarningsWrapper.init(earningCookie, internalEarningListener, gender, userId,
                    currencyType, country, language, dob);
        }

        if (appOnboardEarningsWrapper != null) {
            Logger.debug(TAG, "initEarning -- Initializing tapjoy: " + tapjoyEarningsWrapper);
            appOnboardEarningsWrapper.init(earningCookie, internalEarningListener, gender, userId,
                    currencyType, country, language, dob);
        }

        // Held under the list lock so a config rebuild can't clear the list mid-loop.
        synchronized (earningsWrapperList) {
            for (EarningsWrapper earningWrapper : earningsWrapperList) {
                if (earningWrapper != null) {
                    // The entry equal to tapjoyEarningsWrapper was initialised above, so it is
                    // skipped here to avoid a second init.
                    if (tapjoyEarningsWrapper != null && earningWrapper.equals(tapjoyEarningsWrapper)) {
                        Logger.debug(TAG, "initEarning -- Tapjoy already initialized: " + earningWrapper);
                    } else {
                        Logger.debug(TAG, "initEarning -- Initializing earningWrapper: " + earningWrapper);
                        earningWrapper.init(earningCookie, internalEarningListener, gender, userId,
                                currencyType, country, language, dob);
                    }
                }
            }
        }
    }

    /**
     * Offer walls bypass the priority list and go straight to their dedicated wrapper, with no
     * fallback.
     */
    @Override
    public void showOfferWall(EarningCookie cookie, String placementType) {
        tapjoyEarningsWrapper.showOfferWall(cookie, placementType);
    }

    @Override
    public void showGameDemo(EarningCookie cookie, String placementType) {
        // Game demos likewise go only to their dedicated wrapper.
        appOnboardEarningsWrapper.showGameDemo(cookie, placementType);
    }

    @Override
    public void showVideos(EarningCookie earningCookie, String placementId) {
        // Stored before the request so onShowVideoError can retry with the next provider using the
        // same cookie and placement.
        this.videoEarningCookie = earningCookie;
        this.videoEarningPlacementType = placementId;

        if (earningsWrapperList != null && earningsWrapperList.size() > 0) {
            Logger.debug(TAG, "showVideos videoAdsPriorityIndex: " + videoAdsPriorityIndex);
            // Only one provider is asked per call; its result comes back asynchronously through
            // internalEarningListener, which may call this method again with a higher index.
            EarningsWrapper earningWrapper = earningsWrapperList.get(videoAdsPriorityIndex);
            if (earningWrapper != null) {
                Logger.debug(TAG, "showVideos, earningWrapper: " + earningWrapper);
                earningWrapper.requestVideo(earningCookie, placementId);
            }
        } else {
            // With no video providers, NO_VIDEO is posted to every listener directly, without any
            // provider involved.
            Logger.debug(TAG, "earningsWrapperList.size() == 0");
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {

                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    public void destroy() {
        // The service is unregistered before its field is nulled, so no further config callback
        // rebuilds the list.
        adsWrapper = null;
        if (this.firebaseConfigurationService != null) {
            this.firebaseConfigurationService.unregisterFireBaseConfigurationListener(this);
        }
        this.firebaseConfigurationService = null;
        this.storageWrapper = null;
        this.userService = null;
        this.locationService = null;
        // shutdown lets already queued initEarning tasks finish but makes later asynchronous calls
        // be skipped by the isShutdown check.
        executorService.shutdown();
    }
    
    @Override
    public void onFireBaseConfigurationLoaded() {
        Logger.debug(TAG, "onFireBaseConfigurationLoaded()");
        // Rebuilding resets videoAdsPriorityIndex to 0, so a config load between a failure and its
        // retry restarts the rotation from the top.
        refreshEarningWrapperList();
    }

    @Override
    public void onFireBaseConfigurationLoadingFailed() {
        //do nothing
    }

    @Override
    public Observable<Boolean> getMopubSdkInitializedObservable() {
        // Returns null once destroy has cleared adsWrapper, so callers have to check before
        // subscribing.
        if (adsWrapper != null) {
            return adsWrapper.getSdkInitializedObservable();
        }
        return null;
    }

    /**
     * Each callback posts one runnable per listener to the UI thread while holding the listener
     * lock. The lock covers only the iteration, so a listener removed after posting can still
     * receive that call.
     */
    private class EarningServiceListenerImpl implements EarningServiceListener {

        private final UIHandler uiHandler;

        public EarningServiceListenerImpl(final UIHandler uiHandler) {
            this.uiHandler = uiHandler;
        }

        @Override
        public void onShowVideo() {
            // A shown video ends the fallback sequence, so the next showVideos starts again from
            // the highest-priority provider.
            videoAdsPriorityIndex = 0;
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {

                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowVideo();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onShowOfferWall() {
            // Pass-through, like the other callbacks below that have no fallback logic.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowOfferWall();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onShowVideoError(final EarningErrorCode earningErrorCode) {
            // Example with list [C, A]: C reports NO_VIDEO at index 0, the index becomes 1 and A
            // is asked. If A also fails, 1 is not below size 2 minus 1, so the index returns to 0
            // and the error reaches the listeners.
            synchronized (earningServiceListeners) {
                boolean handeled = false;

                // On a missing or failed video try the next wrapper by priority; once all were tried, reset the index and report the error
                switch (earningErrorCode) {
                    case NO_VIDEO:
                    case FAILED:
                        Logger.debug(TAG, "onShowVideoError earningErrorCode -> NO_VIDEO");
                        // With a single provider, size minus 1 is 0, so no retry happens and the
                        // error is reported at once.
                        if (videoAdsPriorityIndex < earningsWrapperList.size() - 1) {
                            videoAdsPriorityIndex++;
                            // A retry needs the cookie and a non-empty placement stored by the
                            // last showVideos call.
                            if (videoEarningCookie != null && videoEarningPlacementType != null && videoEarningPlacementType.length() > 0) {
                                showVideos(videoEarningCookie, videoEarningPlacementType);
                            }
                            // Once a retry is under way, the outside listeners hear nothing about
                            // this failure; they learn only the final outcome.
                            handeled = true;
                        } else {
                            videoAdsPriorityIndex = 0;

                        }
                        break;
                    // Other error codes are reported directly, without trying another provider.
                    default:
                        break;

                }

                // Reached when every provider has failed or the code isn't one that triggers a
                // retry.
                if (!handeled) {
                    for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                        uiHandler.runOnUiThread(new java.lang.Runnable() {
                            public void run() {
                                if (earningServiceListener != null) {
                                    earningServiceListener.onShowVideoError(earningErrorCode);
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onShowOfferWallError(final EarningErrorCode earningErrorCode) {
            // Offer-wall errors are forwarded unchanged, since offer walls have no fallback
            // provider.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowOfferWallError(earningErrorCode);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onVideoClosed() {
            // A closed video is forwarded as is and doesn't touch videoAdsPriorityIndex.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onVideoClosed();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onGameDemoError(final EarningErrorCode earningErrorCode) {
            // Game-demo errors are forwarded unchanged, with no retry.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onGameDemoError(earningErrorCode);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onShowGameDemo() {
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowGameDemo();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onGameDemoFinished() {
            // Forwarded as is, like the other game-demo callbacks.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onGameDemoFinished();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onShowOfferWallClosed() {
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onShowOfferWallClosed();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onVideoCredited(final int credits) {
            // The credit amount from the provider is passed to each listener unchanged.
            synchronized (earningServiceListeners) {
                for (final EarningServiceListener earningServiceListener : earningServiceListeners) {
                    uiHandler.runOnUiThread(new java.lang.Runnable() {
                        public void run() {
                            if (earningServiceListener != null) {
                                earningServiceListener.onVideoCredited(credits);
                            }
                        }
                    });
                }
            }
        }
    }

}
