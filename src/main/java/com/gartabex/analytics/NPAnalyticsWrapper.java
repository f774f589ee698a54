/*
 * Declares the fan-out point that sets up, starts, stops and updates all analytics services and
 * builds log events for them, plain or timed. It also listens for library state changes, can be
 * destroyed, and takes an executor service.
 */
package com.gartabex.analytics;

import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public interface NPAnalyticsWrapper extends GartaBexAPI.StateChangeListener, Destroyable {

    void setExecutorService(ExecutorService executorService);

    void initAllAnalyticsServices(Object context);

    void updateAllAnalyticsAttributes();

    void startAllAnalyticsServices(Object context);

    void stopAllAnalyticsServices();

    void buildLogEventObjects(String eventName, HashMap<String, Object> attribute);

    void buildLogEvent(String eventName, HashMap<String, String> attribute);

    /** For callers that build their attributes as a plain Map. */
    default void buildLogEvent(String eventName, Map<String, String> attribute) {
        // The conditional's type is HashMap, so even the null branch resolves to the HashMap
        // overload and never back into this default method.
        buildLogEvent(eventName, attribute == null ? null : new HashMap<String, String>(attribute));
    }

    void buildLogEvent(String eventName, HashMap<String, String> attribute, boolean timed);

    void endTimedLogEvent(String eventName);
}
