/*
 * Thin helpers over the platform Log class: a debug call that accepts any message object, and a
 * dump of every permission the app requests with whether it is granted.
 */
package com.gfycat.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public final class Logging {
    private static final String TAG = "Gfycat";

    private Logging() {
    }

    public static void d(String tag, Object message) {
        // String.valueOf lets a null message log as the text null instead of failing.
        Log.d(tag, String.valueOf(message));
    }

    /** Logs the grant state of every permission the app's manifest requests. */
    public static void logPermissions(Context context) {
        if (context == null) {
            return;
        }
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled, and the field stays
            // null when the manifest requests none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return;
            }
            for (String permission : info.requestedPermissions) {
                boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                Log.d(TAG, permission + (granted ? " granted" : " not granted"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged as a warning, and no permission lines are printed.
            Log.w(TAG, "own package not found", e);
        }
    }
}
