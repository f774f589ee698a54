package com.gartabex.util;

import java.util.Currency;

/**
 * Currency helpers.
 */
public final class CurrencyUtil {

    private CurrencyUtil() {
    }

    /** The symbol of an ISO 4217 code ("USD" gives "$"), or the code when unknown. */
    public static String getCurrencySymbolForCode(final String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (RuntimeException e) {
            return currencyCode;
        }
    }
}
