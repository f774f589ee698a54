package com.gartabex.util;

import com.gartabex.data.Entitlement;
import com.gartabex.data.User;

/**
 * Tells which entitlements the user's account holds. An entitlement counts only when the user's
 * data holds it; with checks on (the default) it must also not be expired.
 */
public final class EntitlementUtil {

    public static final String AD_FREE = "AD_FREE";
    public static final String QUICK_REPLY = "QUICK_REPLY";
    public static final String MVNO = "MVNO";

    private static volatile boolean checksEnabled = true;

    private EntitlementUtil() {
    }

    /** Debug switch: with checks off, an expired entitlement the user holds still counts. */
    public static void enableChecks(final boolean enabled) {
        checksEnabled = enabled;
    }

    public static boolean hasEntitlement(final User user, final String code) {
        return hasEntitlement(user, code, checksEnabled);
    }

    private static boolean hasEntitlement(final User user, final String code, final boolean activeOnly) {
        if (user == null || code == null || user.getEntitlements() == null) {
            return false;
        }
        for (Entitlement entitlement : user.getEntitlements()) {
            if (entitlement != null && code.equalsIgnoreCase(entitlement.getCode())
                    && (!activeOnly || !entitlement.isExpired())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAdFree(final User user) {
        return hasEntitlement(user, AD_FREE);
    }

    public static boolean hasQuickReply(final User user) {
        return hasEntitlement(user, QUICK_REPLY);
    }

    public static boolean hasMVNOEntitlement(final User user) {
        return hasMVNOEntitlement(user, true);
    }

    /** With {@code activeOnly} false, an expired MVNO entitlement (an inactive SIM plan) counts too. */
    public static boolean hasMVNOEntitlement(final User user, final boolean activeOnly) {
        return hasEntitlement(user, MVNO, activeOnly && checksEnabled);
    }
}
