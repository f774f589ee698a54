// Stand-in for Flurry marketing messaging. No Flurry campaign server exists here, so no push is
// ever a Flurry message.
package com.flurry.android.marketing.messaging;

import android.content.Context;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;

public final class FlurryMessaging {
    static String token;

    private FlurryMessaging() {
    }

    public static void setToken(String fcmToken) {
        token = fcmToken;
    }

    public static boolean isFlurryMessage(RemoteMessage remoteMessage) {
        return false;
    }

    public static FlurryMessage convertFcmMessageToFlurryMessage(RemoteMessage remoteMessage) {
        return new FlurryMessage();
    }

    public static void logNotificationReceived(FlurryMessage message) {
    }

    public static void showNotification(Context context, FlurryMessage message) {
    }
}
