/*
 * Declares the ads and earning service: loading, checking, getting and clearing interstitials, and
 * adding or removing earning listeners. It also takes activity lifecycle calls as plain Objects,
 * sets up earning with a cookie, and shows offer walls, game demos or videos for a placement. An
 * observable reports SDK initialization.
 */
package com.gartabex.ads;

import com.gartabex.npi.Destroyable;
import io.reactivex.Observable;

public interface AdsService extends Destroyable {

    EarningServiceListener getEarningListeners();

    void loadInterstitial(Object context);

    boolean isInterstitialAvailable();

    Object getInterstitial();

    void cleanUpInterstitial();

    void addEarningListener(EarningServiceListener earningListener);

    void removeEarningListener(EarningServiceListener earningListener);

    void increaseConversationViewed();

    void onStart(Object activity);

    void onResume(Object activity);

    void onStop(Object activity);

    void onPause(Object activity);

    void onDestroy(Object activity);

    void initEarning(EarningCookie earningCookie, boolean synchronously);

    void showOfferWall(EarningCookie cookie, String placementType);

    void showGameDemo(EarningCookie cookie, String placementType);

    void showVideos(EarningCookie earningCookie, String placementId);

    Observable<Boolean> getMopubSdkInitializedObservable();
}
