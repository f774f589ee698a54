/*
 * init checks the cookie type and stores the listener. It reads the app id and picks a zone id by
 * currency, then tags impressions with the uid and a flag for non-production environments. Last,
 * it initializes the SDK with the activity. showGameDemo presents that zone only when it is ready,
 * and the presentation listener reports success or failure back to the stored listener. The video,
 * offer-wall and lifecycle methods do nothing, and the priority is fixed at -1.
 */
package com.gartabex.android.earning;

import android.content.Context;

import com.apponboard.sdk.AppOnboard;
import com.apponboard.sdk.AppOnboardPresentationListener;
import com.apponboard.sdk.AppOnboardPresentationResult;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.Date;

/*
AppOnboardEarning loads and displays the AppOnboard SDK game demos.
 */


public class AppOnboardEarning implements EarningsWrapper {
    /**
     * Tag passed to the Logger calls in this class.
     */
    private static String TAG = "AppOnboardEarning";
    private String appId = null;
    private String zoneId = null;
    private EarningServiceListener earningServiceListener;

    @Override
    public void init(EarningCookie cookie, EarningServiceListener earningServiceListener,
                     String gender, String uid, String currencyCode,
                     String zipCode, String countryCode, Date dateOfBirth) {
        // The given listener is told FAILED before the exception is thrown, so it must not be null
        // here.
        if (!(cookie instanceof EarningCookieImpl)) {
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.FAILED);
            throw new IllegalArgumentException("The first parameter has to be an EarningCookie");
        }
        EarningCookieImpl earningCookie = (EarningCookieImpl) cookie;
        Context context = earningCookie.getContext();

        this.earningServiceListener = earningServiceListener;
        appId = context.getResources().getString(R.string.apponboard_app_id);

        // The match is case-sensitive: "CAD" selects the CAD zone, while "cad" or "USD" falls to
        // the USD zone. Switching on a null string throws a NullPointerException.
        switch (currencyCode) {
            case "CAD": {
                zoneId = context.getResources().getString(R.string.apponboard_cad_zone_id);
                break;
            }
            default: {
                zoneId = context.getResources().getString(R.string.apponboard_usd_zone_id);
                break;
            }
        }

        AppOnboard.setCustomImpressionData("uid", uid);
        // env stays null when the API or its storage is missing, and the development flag then
        // comes out false.
        UrlHelper.Environments env = null;
        GartaBexAPI api = ((GartaBexApplication) earningCookie.getContext().getApplicationContext()).getGartaBexAPI();
        if(api != null && api.getStorage() != null) {
            env = api.getStorage().getEnvironment();
        }
        // The flag is true only for STAGE, SANDBOX and STAGE_DC; any other environment, or null,
        // gives false.
        AppOnboard.setCustomImpressionData("development", (env == UrlHelper.Environments.STAGE || env == UrlHelper.Environments.SANDBOX || env == UrlHelper.Environments.STAGE_DC));

        // Runs last, after the impression data is set, and uses the zone chosen above.
        AppOnboard.init(earningCookie.getActivity(), appId, zoneId);
    }

    @Override
    public void requestVideo(EarningCookie cookie, String placement) {

    }

    @Override
    public void onDestroy(Object o) {
        Logger.debug(TAG, "onDestroy()");
    }

    @Override
    public void showGameDemo(EarningCookie cookie, String placement) {
        // Unlike init, this uses the listener stored by init, not one passed in.
        if (!(cookie instanceof EarningCookieImpl)) {
            earningServiceListener.onGameDemoError(EarningServiceListener.EarningErrorCode.GAME_DEMO_FAILED);
            throw new IllegalArgumentException("The first parameters has to be an EarningCookie");
        }

        if (earningServiceListener != null) {
            // zoneId was set by init. A zone that is not ready yet reports NO_GAME_DEMO and is not
            // retried here.
            if (AppOnboard.isZoneReady(zoneId)) {
                AppOnboard.showPresentation(zoneId, appOnboardPresentationListener);
            }
            else {
                earningServiceListener.onGameDemoError(EarningServiceListener.EarningErrorCode.NO_GAME_DEMO);
            }
        }
        else {
            Logger.debug(TAG, "showGameDemo \u2013 earningServiceListener is null");
        }
    }

    @Override
    public void showOfferWall(EarningCookie earningCookie, String placement) {

    }

    @Override
    public void destroy() {
        Logger.debug(TAG, "destroy");
    }

    @Override
    public void onPause(Object o) {

    }

    @Override
    public void onResume(Object o) {

    }

    @Override
    public void onStart(Object o) {

    }

    @Override
    public void onStop(Object o) {

    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {

    }

    @Override
    public int getVideoAdPriority() {
        // A fixed -1, because this wrapper never reads a priority from config.
        return -1;
    }

    private AppOnboardPresentationListener appOnboardPresentationListener = new AppOnboardPresentationListener() {
        @Override
        public void onAppOnboardPresentationFinished(AppOnboardPresentationResult appOnboardPresentationResult) {
            // A null result is treated the same as a failed one.
            if (appOnboardPresentationResult != null && appOnboardPresentationResult.success()) {
                Logger.debug(TAG, "onAppOnboardPresentationFinished \u2013 success!");
                earningServiceListener.onGameDemoFinished();
            }
            else {
                earningServiceListener.onGameDemoError(EarningServiceListener.EarningErrorCode.GAME_DEMO_FAILED);
            }
        }
    };
}
