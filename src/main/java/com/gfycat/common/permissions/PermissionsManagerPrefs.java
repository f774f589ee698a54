/*
 * Stores one boolean per permission name in a private preferences file, and reads it back as false
 * until a value is set.
 */
package com.gfycat.common.permissions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which permissions the user denied with "never ask again".
 */
public final class PermissionsManagerPrefs {
    private static final String PREFS_NAME = "gfycat_permissions";

    private PermissionsManagerPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPermissionNeverAskAgain(Context context, String permission, boolean neverAskAgain) {
        // The permission string itself is the key; apply writes to disk asynchronously, but a read
        // right after this call already sees the new value in memory.
        prefs(context).edit().putBoolean(permission, neverAskAgain).apply();
    }

    public static boolean isPermissionNeverAskAgain(Context context, String permission) {
        return prefs(context).getBoolean(permission, false);
    }
}
