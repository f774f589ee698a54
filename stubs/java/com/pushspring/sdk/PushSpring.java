// Stand-in for the PushSpring audience SDK: holds its settings, transmits nothing.
package com.pushspring.sdk;

import android.content.Context;

public final class PushSpring {
    private static final PushSpring INSTANCE = new PushSpring();
    private boolean transmissionAllowed;

    private PushSpring() {
    }

    public static PushSpring sharedPushSpring() {
        return INSTANCE;
    }

    public void init(Context context, String apiKey, String advertisingId, boolean limitAdTracking) {
    }

    public void setTransmissionAllowed(boolean allowed) {
        transmissionAllowed = allowed;
    }
}
