/*
 * Holds one product's store listing, parsed once from a JSON string into fields that the getters
 * return unchanged, and keeps the raw JSON for toString.
 */
package com.gartabex.android.store.billing;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails implements Serializable, com.gartabex.billing.SkuDetails {
	String mItemType;
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;
	String mJson;
	int mPriceAmountMicros;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
	    // Defaults the item type to "inapp".
	    this("inapp", jsonSkuDetails);
	}


	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
	    mItemType = itemType;
	    mJson = jsonSkuDetails;
        // optString and optInt return an empty string and 0 for missing keys, so only malformed
        // JSON throws JSONException.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceAmountMicros = o.optInt("price_amount_micros");
    }

	/**
	 * Built without JSON, so item type, type, description and the raw JSON stay null, toString
	 * prints "SkuDetails:null", and the price amount stays 0.
	 */
	public SkuDetails(String sku, String title, String price) {
		super();
		mSku = sku;
		mPrice = price;
		mTitle = title;
	}

	@Override
	public String getSku() { return mSku; }

	@Override
	public String getType() { return mType; }

	@Override
	public String getPrice() { return mPrice; }

	@Override
	public String getTitle() { return mTitle; }

	@Override
	public String getDescription() { return mDescription;}

	@Override
	public String toString() {
	    return "SkuDetails:" + mJson;
	}
	
	@Override
    public int getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
