// Stand-in for the AppOnboard SDK entry point (game demos). No demo network is reachable here, so
// no zone ever becomes ready and no presentation is shown.
package com.apponboard.sdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class AppOnboard {
    private static final Map<String, Object> impressionData = new HashMap<>();

    private AppOnboard() {
    }

    public static void setCustomImpressionData(String key, Object value) {
        impressionData.put(key, value);
    }

    public static void init(Activity activity, String appId, String zoneId) {
    }

    public static boolean isZoneReady(String zoneId) {
        return false;
    }

    public static void showPresentation(String zoneId, AppOnboardPresentationListener listener) {
        if (listener != null) {
            listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(false));
        }
    }
}
