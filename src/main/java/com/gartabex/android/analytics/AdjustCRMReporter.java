package com.gartabex.android.analytics;

import com.gartabex.analytics.NPAnalyticsReporter;

import java.util.HashMap;

/**
 * Reporter for the Adjust SDK, which this build does not ship: like TapjoyCRMReporter, it takes
 * the wrapper's calls and sends nothing.
 */
public class AdjustCRMReporter implements NPAnalyticsReporter {

    @Override
    public void initAnalyticsService(Object context) {
    }

    @Override
    public void startAnalyticsService(Object context) {
    }

    @Override
    public void logAnalyticsEvent(String eventKey, HashMap<String, String> params) {
    }

    @Override
    public void logAnalyticsEvent(String eventKey, HashMap<String, String> params, boolean timed) {
    }

    @Override
    public void logAnalyticsEventObjects(String eventKey, HashMap<String, Object> params) {
    }

    @Override
    public void stopTimedEvent(String eventKey) {
    }

    @Override
    public void stopAnalyticsService() {
    }

    @Override
    public void updateAnalyticsAttributes() {
    }
}
