// Stand-in for the Twine SDK's signal-scan policy.
package com.twine.sdk.Signal;

import android.content.Context;

public final class SignalPolicy {
    private SignalPolicy() {
    }

    public static void cancelSignalScan(Context context) {
    }
}
