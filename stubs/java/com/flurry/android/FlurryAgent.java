// Stand-in for the Flurry analytics agent: payments are logged locally only.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void logPayment(String productName, String productId, int quantity, double price,
                                  String currency, String transactionId, Map<String, String> params) {
        Log.d("FlurryAgent", "payment " + productId + " x" + quantity + " " + price + " " + currency + " " + transactionId);
    }
}
