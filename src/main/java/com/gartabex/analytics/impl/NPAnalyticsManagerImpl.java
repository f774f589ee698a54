/*
 * Keeps the analytics wrapper, database and URL helper given to its constructor, and returns the
 * wrapper on request. Only the network wrapper can change after construction, through its setter.
 */
package com.gartabex.analytics.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;

/**
 * Holds the analytics wrapper shared by all services, with the database, network wrapper and url
 * helper that the analytics reporting runs on.
 */
public class NPAnalyticsManagerImpl implements NPAnalyticsManager {

    private final DatabaseWrapper databaseWrapper;

    private final NPAnalyticsWrapper npAnalyticsWrapper;

    private final UrlHelper urlHelper;

    /**
     * Not final because it arrives after construction; it stays null until setNetworkWrapper runs,
     * and each later call replaces it.
     */
    private NetworkWrapper networkWrapper;

    public NPAnalyticsManagerImpl(final DatabaseWrapper databaseWrapper,
                                  final NPAnalyticsWrapper npAnalyticsWrapper,
                                  final UrlHelper urlHelper) {
        this.databaseWrapper = databaseWrapper;
        this.npAnalyticsWrapper = npAnalyticsWrapper;
        this.urlHelper = urlHelper;
    }

    @Override
    public NPAnalyticsWrapper getNpAnalyticsWrapper() {
        return npAnalyticsWrapper;
    }

    @Override
    public void setNetworkWrapper(final NetworkWrapper networkWrapper) {
        this.networkWrapper = networkWrapper;
    }
}
