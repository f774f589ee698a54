/*
 * Reads the running app's own package name, version code, version name and manifest meta-data
 * through the PackageManager. Each lookup uses context.getPackageName(), and each method turns a
 * NameNotFoundException into its own fallback value instead of throwing.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's package information.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    public static String getPackageName(final Context context) {
        return context.getPackageName();
    }

    /** The version code, or 0 if it can't be read. */
    public static int getVersion(final Context context) {
        // A failed lookup returns 0, so a caller cannot tell a failed read from a real version
        // code of 0.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty string, not null, unlike getMetaDataAsString.
            return "";
        }
    }

    /** A manifest meta-data value as text, or null when absent. */
    public static String getMetaDataAsString(final Context context, final String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all, and a missing key
            // also yields null. Both end as a null result.
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf turns a non-string meta-data value into text; for example, an integer
            // 5 comes back as "5".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
