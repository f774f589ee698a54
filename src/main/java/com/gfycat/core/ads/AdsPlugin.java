package com.gfycat.core.ads;

import com.gfycat.core.GfycatPlugin;

import rx.Single;

/**
 * Plugin that provides {@link AdsLoader} instances.
 */
public interface AdsPlugin extends GfycatPlugin {
    /**
     * Returns {@link AdsLoader} for the particular {@link AdsPlacement}
     *
     * @param adsPlacement ads container identifier
     * @return single that emits the AdsLoader
     */
    Single<AdsLoader> getAdsLoader(AdsPlacement adsPlacement);
}
