// Stand-in for the IronSource SDK's logger: writes to logcat.
package com.ironsource.sdk.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
