/*
 * Declares one analytics back end. It is set up, started and stopped, and logs events with string
 * or object parameters, optionally including location. It also ends timed events and refreshes
 * attributes.
 */
package com.gartabex.analytics;

import java.util.HashMap;

public interface NPAnalyticsReporter {

    void initAnalyticsService(Object object);

    void startAnalyticsService(Object object);

    void logAnalyticsEvent(String eventKey, HashMap<String, String> params);

    void logAnalyticsEvent(String eventKey, HashMap<String, String> params, boolean includeLocation);

    void logAnalyticsEventObjects(String eventKey, HashMap<String, Object> params);

    void stopTimedEvent(String eventKey);

    void stopAnalyticsService();

    void updateAnalyticsAttributes();
}
