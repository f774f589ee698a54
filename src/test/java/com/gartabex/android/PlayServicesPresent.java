package com.gartabex.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services installed (a test names this shadow in its @Config): asked whether the services
 * are available, the library answers SUCCESS, as it does on such a phone. Robolectric's device has no such package.
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
