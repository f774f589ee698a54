/*
 * Read-only Order record for a store purchase: its item type, order id, package, SKU, purchase
 * time and state, developer payload, token, raw JSON and signature. The fields are package-private
 * and have no setters, so only code in this package can fill them. Each getter returns its field
 * unchanged.
 */
package com.gartabex.billing.impl;

import com.gartabex.billing.Order;

public class GoogleOrderImpl implements Order {

	String mItemType;

	String mOrderId;
	String mPackageName;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	@Override
	public String getItemType() {
		return mItemType;
	}

	@Override
	public String getOrderId() {
		return mOrderId;
	}

	@Override
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public String getSku() {
		return mSku;
	}

	@Override
	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	@Override
	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String getToken() {
		return mToken;
	}

	@Override
	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String getSignature() {
		return mSignature;
	}

}
