/*
 * Gives out the analytics wrapper and accepts a network wrapper.
 */
package com.gartabex.analytics;

import com.gartabex.network.NetworkWrapper;

public interface NPAnalyticsManager {

    NPAnalyticsWrapper getNpAnalyticsWrapper();

    void setNetworkWrapper(NetworkWrapper networkWrapper);
}
