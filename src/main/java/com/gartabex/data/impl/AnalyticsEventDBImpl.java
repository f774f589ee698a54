/*
 * Immutable entry of the analytics event queue: a database id and the event text, both fixed at
 * construction.
 */
package com.gartabex.data.impl;

import com.gartabex.data.AnalyticsEventDB;

public class AnalyticsEventDBImpl implements AnalyticsEventDB {

    private final int id;
    private final String event;

    public AnalyticsEventDBImpl(int id, String event) {
        this.id = id;
        this.event = event;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getEvent() {
        return event;
    }
}
