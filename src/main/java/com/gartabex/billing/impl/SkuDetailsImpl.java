/*
 * Read-only SKU record: package-private fields filled within this package, getters that return
 * them, and a toString that lists every field, including the item type and raw JSON that have no
 * getters.
 */
package com.gartabex.billing.impl;

import com.gartabex.billing.SkuDetails;

public class SkuDetailsImpl implements SkuDetails {

	String mItemType;
	
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;

	String mJson;

	@Override
	public String getSku() {
		return mSku;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getPrice() {

        return mPrice;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getDescription() { 
		return mDescription;
	}

	@Override
	public String toString() {

		// Every field is quoted, so a null field prints as 'null'.
		StringBuilder builder = new StringBuilder();
		builder.append("SkuDetailsImpl");
		builder.append("{");
		builder.append("mItemType=").append("'").append(mItemType).append("'");
		builder.append(", mSku=").append("'").append(mSku).append("'");
		builder.append(", mType=").append("'").append(mType).append("'");
		builder.append(", mPrice=").append("'").append(mPrice).append("'");
		builder.append(", mTitle=").append("'").append(mTitle).append("'");
		builder.append(", mDescription=").append("'").append(mDescription).append("'");
		builder.append(", mJson=").append("'").append(mJson).append("'");
		builder.append("}");
		
		return builder.toString();
	}

	/**
	 * Returns 0 for every instance, whatever mPrice holds.
	 */
	@Override
	public int getPriceAmountMicros() {
		return 0;
	}

}
