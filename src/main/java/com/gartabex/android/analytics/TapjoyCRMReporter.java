/*
 * Implements the reporter and Tapjoy connect-listener interfaces with methods that all have empty
 * bodies, so every lifecycle, logging and connect callback returns without doing anything. The
 * constructor is private and getInstance returns null, so the code shown never produces an
 * instance.
 */
package com.gartabex.android.analytics;

import com.gartabex.analytics.NPAnalyticsReporter;
import com.tapjoy.TJConnectListener;

import java.util.HashMap;

public class TapjoyCRMReporter implements NPAnalyticsReporter, TJConnectListener {
    private TapjoyCRMReporter() {
    }

    public static TapjoyCRMReporter getInstance() {
        return null;
    }

    private void makeTapjoyIDMap() {
    }

    @Override
    public void initAnalyticsService(Object context) {

    }

    @Override
    public void updateAnalyticsAttributes() {

    }

    @Override
    public void startAnalyticsService(Object context) {

    }

    @Override
    public void stopAnalyticsService() {

    }
    
    @Override
    public void logAnalyticsEvent(String eventName, HashMap<String, String> attr) {

    }

    @Override
    public void logAnalyticsEvent(String eventName, HashMap<String, String> attr, boolean timed) {
    }

    @Override
    public void logAnalyticsEventObjects(String eventName, HashMap<String, Object> attr) {
    }


    @Override
    public void stopTimedEvent(String eventName) {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onConnectFailure() {

    }
}
