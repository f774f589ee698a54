/*
 * Parses one store purchase record from its JSON text into fields and keeps the raw text and
 * signature beside them. The constructor sets every field once, and the Order getters only return
 * them.
 */
package com.gartabex.android.store.billing;

import com.gartabex.billing.Order;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON, the signature over that JSON, and its fields. */
public class Purchase implements Order {

    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    /**
     * Kept exactly as received, because the signature refers to this text and toString prints it.
     */
    String mOriginalJson;
    String mSignature;

    /**
     * Throws JSONException when the text is not a JSON object. Missing keys do not throw: the opt
     * readers turn them into "" for the strings and 0 for the time and state.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    @Override
    public String getItemType() { return mItemType; }

    @Override
    public String getOrderId() { return mOrderId; }

    @Override
    public String getPackageName() { return mPackageName; }

    @Override
    public String getSku() { return mSku; }

    @Override
    public long getPurchaseTime() { return mPurchaseTime; }

    @Override
    public int getPurchaseState() { return mPurchaseState; }

    @Override
    public String getDeveloperPayload() { return mDeveloperPayload; }

    @Override
    public String getToken() { return mToken; }

    @Override
    public String getOriginalJson() { return mOriginalJson; }

    @Override
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        // Prints the whole original JSON, so the token and payload appear wherever this string is
        // logged.
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
