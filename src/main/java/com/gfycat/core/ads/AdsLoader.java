package com.gfycat.core.ads;

import android.view.View;

/**
 * Controls ads loading lifecycle.
 * To receive events subscribe via {@link AdsLoader#addListener(AdsLoadedListener)}.
 */
public interface AdsLoader {
    /**
     * Loads ad
     */
    void load();

    /**
     * Creates a view that represents a native advertisement
     */
    View createNativeAdView();

    /**
     * Returns height of native ad view
     */
    int getNativeAdViewHeight();

    /**
     * Adds listener for load ad events
     * {@link AdsLoadedListener#onAdsLoaded()} and {@link AdsLoadedListener#onAdsLoadError()} callbacks will be called
     */
    void addListener(AdsLoadedListener adsLoadedListener);

    /**
     * Removes listener from AdsLoader
     */
    void removeListener(AdsLoadedListener adsLoadedListener);

    /**
     * Determines is loader failed to load ads
     *
     * @return true if fails to load an ads
     */
    boolean hasFailedToLoadAds();
}
