// Stand-in for the Tapjoy SDK entry point: purchase tracking is logged locally only.
package com.tapjoy;

import android.util.Log;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.d("Tapjoy", "purchase " + productId + " " + price + " " + currencyCode);
    }
}
