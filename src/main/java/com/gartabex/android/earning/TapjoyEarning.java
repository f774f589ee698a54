package com.gartabex.android.earning;

import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.configuration.FirebaseConfigService;

import java.util.Date;

/**
 * Tapjoy offerwall and video placements. The Tapjoy SDK is a stand-in here (no ad server), so
 * every request is answered with "no inventory".
 */
public class TapjoyEarning implements EarningsWrapper {

    private EarningServiceListener earningServiceListener;

    @Override
    public void init(EarningCookie cookie, EarningServiceListener earningServiceListener, String gender, String uid,
                     String currencyCode, String zipCode, String countryCode, Date dateOfBirth) {
        this.earningServiceListener = earningServiceListener;
    }

    @Override
    public void requestVideo(EarningCookie cookie, String deviceCountry) {
        if (earningServiceListener != null) {
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
        }
    }

    @Override
    public void showOfferWall(EarningCookie cookie, String deviceCountry) {
        if (earningServiceListener != null) {
            earningServiceListener.onShowOfferWallError(EarningServiceListener.EarningErrorCode.NO_OFFER_WALL);
        }
    }

    @Override
    public void showGameDemo(EarningCookie cookie, String deviceCountry) {
        if (earningServiceListener != null) {
            earningServiceListener.onGameDemoError(EarningServiceListener.EarningErrorCode.NO_GAME_DEMO);
        }
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
    }

    @Override
    public int getVideoAdPriority() {
        return -1;
    }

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

    @Override
    public void destroy() {
        earningServiceListener = null;
    }
}
