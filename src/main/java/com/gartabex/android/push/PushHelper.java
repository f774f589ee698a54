/*
 * Holds fixed push settings: both getters read the ANDROID_FCM constant, so getPushType always
 * returns "ANDROID_GCM" and getCurrentPlatform always returns "google", while isFCMSupported is
 * true only when Play Services reports SUCCESS.
 */
package com.gartabex.android.push;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Helper class containing the push notification configuration.
 */

@SuppressWarnings({"UtilityClass", "OverlyPublicUtilityClass"})
public class PushHelper {

    @NonNull
    public static String getPushType() {
        PushType pushType = PushType.ANDROID_FCM;
        return pushType.asString();
    }

    @NonNull
    public static String getCurrentPlatform() {
        PushType pushType = PushType.ANDROID_FCM;
        return pushType.getPlatform();
    }

    public static boolean isFCMSupported(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    // Each constant pairs the type string sent with a device registration and a platform label;
    // ANDROID_C2DM and ANDROID_FCM share "google", and ANDROID_FCM's string is "ANDROID_GCM"
    // rather than its own name.
    public enum PushType {
        APPLE("APPLE", "apple"),
        ANDROID_C2DM("ANDROID_C2DM", "google"),
        ANDROID_FCM("ANDROID_GCM", "google"),
        AMAZON("AMAZON", "amazon"),
        WP("WP", "microsoft"),
        SYMBIAN("SYMBIAN", "nokia");

        @NonNull
        private final String pushType;
        @NonNull
        private final String platform;

        PushType(String string, String platform) {
            pushType = string;
            this.platform = platform;
        }

        @NonNull
        public String asString() {
            return pushType;
        }

        @NonNull
        public String getPlatform() {
            return platform;
        }

    }

}
