package com.zalnomex.core.ads;

import com.zalnomex.core.ZalnomexPlugin;

import rx.Single;

/**
 * Plugin that provides {@link AdsLoader} instances.
 */
public interface AdsPlugin extends ZalnomexPlugin {
    /**
     * Returns {@link AdsLoader} for the particular {@link AdsPlacement}
     *
     * @param adsPlacement ads container identifier
     * @return single that emits the AdsLoader
     */
    Single<AdsLoader> getAdsLoader(AdsPlacement adsPlacement);
}
