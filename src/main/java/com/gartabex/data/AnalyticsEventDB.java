package com.gartabex.data;

/** An analytics event waiting in the database to be sent. */
public interface AnalyticsEventDB {

    int getId();

    String getEvent();
}
