// Stand-in for the Google Play in-app billing service, which cannot be reached here. It has no
// catalogue and holds no purchases: it lists no product listing, owns nothing, and ends every
// purchase unpaid, as when the user cancels.
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static InAppBillingService service = new InAppBillingService();

    InAppBillingService() {
    }

    public static synchronized InAppBillingService connect() {
        return service;
    }

    /** Test hook: a test in this package may put its own service in place of this one. */
    static synchronized void replace(InAppBillingService other) {
        service = other;
    }

    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    /** The JSON listings of the given skus that the store knows: none. */
    public List<String> getSkuDetails(String packageName, String itemType, List<String> skus) {
        return new ArrayList<String>();
    }

    /** Owned purchases, purchase JSON to its signature: none. */
    public Map<String, String> getPurchases(String packageName, String itemType) {
        return new LinkedHashMap<String, String>();
    }

    /** The answer of the purchase flow: the purchase is not paid. */
    public Intent buy(String packageName, String sku, String itemType, String developerPayload) {
        return new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
