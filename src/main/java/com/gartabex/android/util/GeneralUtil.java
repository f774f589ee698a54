/*
 * Static helpers that read app, device and telephony details from a Context, test platform levels
 * and Do Not Disturb, parse integers with a fallback, dump intents for logging, and pick a user's
 * allocated number. The methods do not depend on one another, and the two public static flags are
 * the only shared state, settable from anywhere.
 */
package com.gartabex.android.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.gartabex.android.R;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;

import java.io.Closeable;
import java.util.Locale;

/**
 * App-wide helpers: app and device information, intents, parsing.
 */
public final class GeneralUtil {

    /** True only in debug builds: lets the debug settings change servers and checks. */
    public static boolean shouldOverrideDebug = false;

    /** Whether the rate-us dialog may be shown. */
    public static boolean allowRateUsModal = true;

    private GeneralUtil() {
    }

    /**
     * Accepts null and swallows any Exception from close, so it can sit in finally blocks without
     * hiding the first error.
     */
    public static void closeClosable(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to release
            }
        }
    }

    public static int getAppVersion(final Context context) {
        return PackageUtils.getVersion(context);
    }

    public static String getAppVersionName(final Context context) {
        return PackageUtils.getVersionName(context);
    }

    public static String getAppName(final Context context) {
        // loadLabel returns a CharSequence, and valueOf turns it into a plain String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The network (brand) this build belongs to, as the server knows it. */
    public static String getAppNetworkId(final Context context) {
        // Lower-cased with Locale.US so the result does not change with the device language. In a
        // Turkish locale, for example, "I" would otherwise become a dotless i.
        return context.getResources().getString(R.string.app_network_id).toLowerCase(Locale.US);
    }

    public static boolean isLowEndDevice(final Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns false when no ActivityManager is available rather than throwing.
        return manager != null && manager.isLowRamDevice();
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isLollipopMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** True when Do Not Disturb filters notifications. */
    public static boolean isZenModeEnabled(final NotificationManager notificationManager) {
        // Interruption filters exist only from API 23, so older devices always report false. Any
        // filter other than ALL (priority, alarms or none) counts as enabled.
        return notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    public static int parseInteger(final String text, final int defaultValue) {
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42. "4.2", "" or a value beyond
            // the int range throws NumberFormatException and gives defaultValue.
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A readable dump of an intent for the log. */
    public static String showIntentData(final Intent intent) {
        if (intent == null) {
            return "intent: null";
        }
        StringBuilder builder = new StringBuilder("intent: action=").append(intent.getAction())
                .append(" data=").append(intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is printed through its string form, so arrays and bundles appear as
                // their default toString.
                builder.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return builder.toString();
    }

    /** The user's first allocated number, or null. */
    public static Tptn getValidNPTNFromUser(final User user) {
        if (user == null || user.getCurrentPersona() == null) {
            return null;
        }
        // Returns the first ALLOCATED entry in list order and skips null entries. If none is
        // allocated, the result is null, the same as for a missing user or persona.
        for (Tptn tptn : user.getCurrentPersona().getTptns()) {
            if (tptn != null && tptn.getStatus() == Tptn.Status.ALLOCATED) {
                return tptn;
            }
        }
        return null;
    }

    public static String getDeviceName() {
        // Plain concatenation, for example "Acme X1"; the two parts are not de-duplicated.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceLanguage(final Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceCountry(final Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        // Prefers the SIM's country, upper-cased, so "us" becomes "US". Without telephony or
        // without a SIM value, it falls back to the default locale's country, which may itself be
        // empty.
        return country == null || country.length() == 0 ? Locale.getDefault().getCountry()
                : country.toUpperCase(Locale.US);
    }

    public static String getNetworkOperatorName(final Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" when the device has no telephony service.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }
}
