// Stand-in for the AppOnboard SDK entry point (game demos). The zone set up by init is ready; a
// presentation is a plain placeholder dialog, reported finished when the user closes it.
package com.apponboard.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class AppOnboard {
    private static final Map<String, Object> impressionData = new HashMap<>();
    private static Activity activity;
    private static String readyZone;

    private AppOnboard() {
    }

    public static void setCustomImpressionData(String key, Object value) {
        impressionData.put(key, value);
    }

    public static void init(Activity activity, String appId, String zoneId) {
        AppOnboard.activity = activity;
        readyZone = zoneId;
    }

    public static boolean isZoneReady(String zoneId) {
        return zoneId != null && zoneId.equals(readyZone);
    }

    public static void showPresentation(final String zoneId, final AppOnboardPresentationListener listener) {
        final Activity host = activity;
        host.runOnUiThread(() -> {
            TextView text = new TextView(host);
            text.setText(zoneId);
            Dialog dialog = new Dialog(host);
            dialog.setContentView(text);
            dialog.setOnDismissListener(d -> listener.onAppOnboardPresentationFinished(new AppOnboardPresentationResult(true)));
            dialog.show();
        });
    }
}
