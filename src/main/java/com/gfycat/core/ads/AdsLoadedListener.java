package com.gfycat.core.ads;

/**
 * Listener that informs the object when an ad is loaded successfully or unsuccessfully
 */
public interface AdsLoadedListener {

    /**
     * Called when AdsLoader successfully loads ads
     */
    void onAdsLoaded();

    /**
     * Called when ad fails to load
     */
    void onAdsLoadError();
}
