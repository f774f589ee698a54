/*
 * Declares interstitial operations: set-up from an activity, loading for a location, availability,
 * retrieval, clean-up, and an SDK-initialized observable.
 */
package com.gartabex.ads;

import com.gartabex.npi.Destroyable;
import io.reactivex.Observable;

/** Platform side of the ads service (interstitials). */
public interface AdsWrapper extends Destroyable {

    void initAdsWrapper(Object activity);

    void loadInterstitial(Object context, Object location);

    boolean isInterstitialAvailable();

    Object getInterstitial();

    void cleanUpInterstitialAd();

    Observable<Boolean> getSdkInitializedObservable();
}
