/*
 * Wraps the rewarded video ad SDK behind EarningsWrapper, and init must run before requestVideo.
 * init maps the gender string to the SDK's constants, stores the birth date and listener, and
 * initializes the SDK. It then attaches the ad listener and user id on the activity's UI thread.
 * requestVideo picks an ad unit from the logged-in user's country and loads an ad on the UI thread
 * with that targeting. The ad listener shows the ad once it is loaded, polling on a single worker
 * thread if it is not ready yet, and forwards the open, close, reward and load-failure events to
 * the EarningServiceListener.
 */
package com.gartabex.android.earning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdMobEarning implements EarningsWrapper {
    private static final String TAG = "AdMobEarning";
    /**
     * Remote config key whose integer value becomes videoAdPriority.
     */
    private static final String CONFIG_PRIORITY_TAG = "vid_priority_admob";

    private NPAnalyticsWrapper npAnalyticsWrapper;
    private EarningServiceListener earningServiceListener;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Bound to the main looper so that show(), after polling on the worker thread, runs back on
     * the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());;
    /**
     * A single thread, so queued polling tasks run one at a time; destroy shuts it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Stays 0 until loadVideoAdPriorityFromConfig has run.
     */
    private int videoAdPriority;

    /**
     * Holds one of the AdRequest gender constants, not the raw string given to init.
     */
    private int gender;
    private Date dateOfBirth;

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        this.videoAdPriority= firebaseConfigService.getIntegerValue(CONFIG_PRIORITY_TAG);
        Logger.debug(TAG, "setVideoAdPriority videoAdPriority: " +  videoAdPriority);
    }

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
    }

    @Override
    public void init(EarningCookie cookie, EarningServiceListener earningServiceListener, String gender, String uid, String currencyCode, String zipCode, String countryCode, Date dateOfBirth) {
        // Any EarningCookie that is not an EarningCookieImpl fails here with a ClassCastException.
        EarningCookieImpl earningCookie = (EarningCookieImpl)cookie;
        npAnalyticsWrapper = ((GartaBexApplication) earningCookie.getContext().getApplicationContext()).getGartaBexAPI().getNpAnalyticsManager().getNpAnalyticsWrapper();
        // When Util.isEmpty reports the uid as empty, an empty string is stored as the ad user id
        // instead.
        uid = (Util.isEmpty(uid))? "" : uid;
        this.dateOfBirth = dateOfBirth;
        // The match ignores case, so "M" gives GENDER_MALE and "f" gives GENDER_FEMALE, while "x"
        // or an empty value gives GENDER_UNKNOWN.
        if (!Util.isEmpty(gender)){
            if ("m".equalsIgnoreCase(gender)){
                this.gender = AdRequest.GENDER_MALE;
            }else if ("f".equalsIgnoreCase(gender)){
                this.gender = AdRequest.GENDER_FEMALE;
            }else{
                this.gender = AdRequest.GENDER_UNKNOWN;
            }
        }else{
            this.gender = AdRequest.GENDER_UNKNOWN;
        }

        this.earningServiceListener = earningServiceListener;
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(earningCookie.getContext(),
                earningCookie.getContext().getResources().getString(R.string.admob_app_id));
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(earningCookie.getContext());
        // A final copy is needed because uid was reassigned above and the anonymous Runnable can
        // capture only effectively final locals.
        final String userId = uid;
        earningCookie.getActivity().runOnUiThread(new Runnable() {
            // This is in the UI thread, so we can mess with the UI
            @Override
            public void run() {
                mRewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);
                mRewardedVideoAd.setUserId(userId);
            }
        });
    }

    @Override
    public void requestVideo(EarningCookie cookie, String placement) {
        Logger.debug(TAG, "requestVideo()");
        EarningCookieImpl earningCookie = (EarningCookieImpl)cookie;
        GartaBexApplication app = (GartaBexApplication)earningCookie.getContext().getApplicationContext();
        // This is null when no user is logged in or the user has no country, and that sends the
        // request to the FAILED branch below.
        final String adUnit = getAdUnit(earningCookie.getContext(), app.getGartaBexAPI());

        // A request with no ad unit, or one made before init created the ad instance, reports
        // FAILED at once instead of loading.
        if (!Util.isEmpty(adUnit) && mRewardedVideoAd != null) {
            if (npAnalyticsWrapper != null) {
                Map<String, String> loggingProperties = new HashMap<>();
                loggingProperties.put("note", TAG);
                npAnalyticsWrapper.buildLogEvent("requestVideo", loggingProperties);
            }

            earningCookie.getActivity().runOnUiThread(new Runnable() {
                // This is in the UI thread, so we can mess with the UI
                @Override
                public void run() {
                    // Uses the gender and birth date stored by init; the load result comes back
                    // through rewardedVideoAdListener.
                    AdRequest.Builder builder = new AdRequest.Builder()
                            .setBirthday(dateOfBirth) // Birthday
                            .setGender(gender); // Gender

                    mRewardedVideoAd.loadAd(adUnit, builder.build());
                }
            });
        }
        else {
            if (earningServiceListener != null) {
                earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.FAILED);
            }
        }
    }

    /**
     * Only the exact value "CA" gets the Canadian unit, so "US" or even "ca" gets the US unit. A
     * missing user or an empty country returns null.
     */
    private String getAdUnit(Context context, GartaBexAPI gartaBexAPI) {
        User user = gartaBexAPI.getUserService().getLoggedInUser();

        if (user != null) {
            String country = user.getCountry();
            if (!TextUtils.isEmpty(country)) {
                if ("CA".equals(country)) {
                    return context.getString(R.string.admob_ca_ad_unit_id);
                }
                return context.getString(R.string.admob_us_ad_unit_id);
            }
            return null;
        }
        return null;
    }

    private RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            Logger.debug(TAG, "onRewardedVideoAdLoaded()");

            // The loaded callback can come before isLoaded() reports true, so the ad is shown at
            // once only when it is ready; otherwise the worker thread polls.
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                Logger.debug(TAG, "onRewardedVideoAdLoaded but content is not ready.");
                // If the ad is not loaded yet wait for a bit until ad resource is fully loaded.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 500 ms on the single worker thread until the ad reports
                        // loaded. An interrupt is logged and polling stops.
                        while (!mRewardedVideoAd.isLoaded()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Logger.error(TAG, e);
                                return;
                            }
                        }
                        // The polling ran off the main thread, so show() is posted back through
                        // the main-looper handler.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRewardedVideoAd.show();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.debug(TAG, "onRewardedVideoAdOpened()");
            // The listener hears onShowVideo when the ad opens, not when it finishes loading.
            earningServiceListener.onShowVideo();
        }

        @Override
        public void onRewardedVideoStarted() {
            Logger.debug(TAG, "onRewardedVideoStarted()");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.debug(TAG, "onRewardedVideoAdClosed()");
            earningServiceListener.onVideoClosed();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Logger.debug(TAG, "onRewarded() \u2013 rewardItem.getAmount() = " + rewardItem.getAmount());
            // The amount is passed on exactly as the SDK reports it.
            earningServiceListener.onVideoCredited(rewardItem.getAmount());
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Logger.debug(TAG, "onRewardedVideoAdLeftApplication()");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Logger.debug(TAG, "onRewardedVideoAdFailedToLoad()");
            // Every load error code becomes NO_VIDEO; the errorCode value itself is not passed on.
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.debug(TAG, "onRewardedVideoCompleted()");
        }
    };

    @Override
    public void destroy() {
        // shutdownNow interrupts any poll in progress, which then ends in the InterruptedException
        // branch without showing the ad.
        executorService.shutdownNow();
    }

    /**
     * The lifecycle callbacks from here to onDestroy do nothing in this wrapper.
     */
    @Override
    public void onPause(Object object) {

    }

    @Override
    public void onResume(Object object) {

    }

    @Override
    public void onStart(Object object) {

    }

    @Override
    public void onStop(Object object) {

    }

    @Override
    public void onDestroy(Object object) {

    }

    /**
     * Game demos and offer walls are not served by this wrapper, so both calls are ignored.
     */
    @Override
    public void showGameDemo(EarningCookie cookie, String placement) {

    }

    @Override
    public void showOfferWall(EarningCookie cookie, String placement) {

    }

}
