/*
 * Adapts Tapjoy to the EarningsWrapper contract. init stores the listener, and requestVideo and
 * showOfferWall open the given placement through Tapjoy.showContent, mapping its first lambda to a
 * listener show method and its second to a close method. Game demos are refused, the lifecycle
 * hooks do nothing, and destroy drops the listener, after which every show method does nothing.
 */
package com.gartabex.android.earning;

import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.configuration.FirebaseConfigService;
import com.tapjoy.Tapjoy;

import java.util.Date;

/**
 * Tapjoy offerwall and video placements, shown through the SDK; shown and closed go to the listener.
 * Its video priority comes from remote config like the other video sources.
 */
public class TapjoyEarning implements EarningsWrapper {

    /**
     * Set by init and cleared by destroy. All three show methods check it for null before acting.
     */
    private EarningServiceListener earningServiceListener;
    /**
     * Stays 0 until loadVideoAdPriorityFromConfig runs.
     */
    private int videoAdPriority;

    @Override
    public void init(EarningCookie cookie, EarningServiceListener earningServiceListener, String gender, String uid,
                     String currencyCode, String zipCode, String countryCode, Date dateOfBirth) {
        // The demographic, uid and currency arguments are ignored by this source.
        this.earningServiceListener = earningServiceListener;
    }

    @Override
    public void requestVideo(EarningCookie cookie, String placement) {
        // Copied to a local so the lambdas keep the listener held at this call, even if destroy
        // later nulls the field.
        final EarningServiceListener listener = earningServiceListener;
        if (listener != null) {
            Tapjoy.showContent(cookie.getActivity(), placement, d -> listener.onShowVideo(), d -> listener.onVideoClosed());
        }
    }

    @Override
    public void showOfferWall(EarningCookie cookie, String placement) {
        final EarningServiceListener listener = earningServiceListener;
        if (listener != null) {
            Tapjoy.showContent(cookie.getActivity(), placement, d -> listener.onShowOfferWall(), d -> listener.onShowOfferWallClosed());
        }
    }

    @Override
    public void showGameDemo(EarningCookie cookie, String placement) {
        if (earningServiceListener != null) {
            // Game demos are never available here, so callers always get NO_GAME_DEMO.
            earningServiceListener.onGameDemoError(EarningServiceListener.EarningErrorCode.NO_GAME_DEMO);
        }
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        // Each call replaces the earlier value. Until one is made, getVideoAdPriority returns 0.
        videoAdPriority = firebaseConfigService.getIntegerValue("vid_priority_tapjoy");
    }

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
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
