package com.gfycat.core.ads;

/**
 * Placement contract
 */
public interface AdsPlacement {
    /**
     * Returns ads placement name
     *
     * @return ads placement name
     */
    String getPlacementName();
}
