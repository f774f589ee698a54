/*
 * Holds an entitlement's title and description in one locale. All three values are set once in the
 * constructor and only read afterwards.
 */
package com.gartabex.data;

/** The title and description of an entitlement in one locale. */
public class EntitlementTranslation {

    /**
     * Stored as supplied; no format is checked.
     */
    private final String locale;
    private final String entitlementTitle;
    private final String entitlementDescription;

    public EntitlementTranslation(String locale, String entitlementTitle, String entitlementDescription) {
        this.locale = locale;
        this.entitlementTitle = entitlementTitle;
        this.entitlementDescription = entitlementDescription;
    }

    public String getLocale() {
        return locale;
    }

    public String getEntitlementTitle() {
        return entitlementTitle;
    }

    public String getEntitlementDescription() {
        return entitlementDescription;
    }
}
