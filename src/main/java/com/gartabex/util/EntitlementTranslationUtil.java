/*
 * Checks whether a list of entitlement translations has one for a given locale.
 */
package com.gartabex.util;

import com.gartabex.data.EntitlementTranslation;

import java.util.List;

/**
 * Helpers for the translated titles of entitlements.
 */
public final class EntitlementTranslationUtil {

    private EntitlementTranslationUtil() {
    }

    public static boolean containsTranslationForLocale(final List<EntitlementTranslation> translations,
                                                       final String locale) {
        // A null list or a null locale counts as no match, so callers need no null checks.
        if (translations == null || locale == null) {
            return false;
        }
        for (EntitlementTranslation translation : translations) {
            // The locale comparison ignores case, so "en-US" matches "en-us"; null entries are
            // skipped.
            if (translation != null && locale.equalsIgnoreCase(translation.getLocale())) {
                return true;
            }
        }
        return false;
    }
}
