/*
 * Product model with no public constructor, built by reflection-based mapping such as the Gson
 * mapping whose @SerializedName annotations the entitlement class carries. Integer flags become
 * booleans, where any nonzero value means true. The price comes either from micros or from a
 * display string. Type, recurrence, billing period, duration, entitlements and features are read
 * from a nested InternalProduct.
 */
package com.gartabex.billing.impl;

import com.google.gson.annotations.SerializedName;
import com.gartabex.billing.Product;
import com.gartabex.data.Balance;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductImpl implements Product, Serializable {

	private static final long serialVersionUID = -1;

	private String id;
	private long created;
	private long updated;
	private String name;
	private String description;
	private String displayPrice;
	/**
	 * -1 means no micros price is set, and getDisplayPrice then falls back to the displayPrice
	 * string.
	 */
	private int priceMicros = -1;
	private String currency;
	private String store;
	private String externalProductId;
	private int subscription;
	private String startDate;
	private String endDate;
	private String minAppVersion;
	private String businessNotes;
	private String platformVersion;
	private String platform;
	private String app;
	private int active;
	private String country;
	private String language;
	private String maxAppVersion;
	private String processingDescriptor;

	private InternalProduct product;
	private int sortOrder;
	private int suggestFlag;
	private String promoStatus;

	private ProductImpl() {}

	@Override
	public String getProductId() {
		return id;
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public long getUpdated() {
		return updated;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isActive() {
		// Any nonzero value counts as active, so both 1 and 2 give true.
		boolean active = this.active != 0;
		return active;
	}

	@Override
	public BigDecimal getDisplayPrice() {
		if(priceMicros!=-1){
			// Example: 1990000 / 1000000 gives 1.99. Dividing by a power of ten always terminates,
			// so BigDecimal.divide without a scale cannot throw here. Because the field is an int,
			// the largest price is 2147.483647.
			return new BigDecimal(priceMicros).divide(new BigDecimal(1000000));
		}else{
			// displayPrice must then hold a plain decimal string such as "4.99"; new BigDecimal
			// rejects anything else.
			return new BigDecimal(displayPrice);
		}
	}

	@Override
	public int getPriceMicros() {
		return priceMicros;
	}

	@Override
	public void setPriceMicros(int priceMicros) {
		this.priceMicros = priceMicros;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	@Override
	public String getStore() {
		return store;
	}

	@Override
	public String getExternalProductId() {
		return externalProductId;
	}

	@Override
	public boolean isSubscription() {
		boolean subscription = this.subscription != 0;
		return subscription;
	}

	/**
	 * Raw stored flag, outside the Product interface, next to the boolean isSubscription.
	 */
	public int getSubscription() {
		return subscription;
	}

	@Override
	public String getStartDate() {
		return startDate;
	}

	@Override
	public String getEndDate() {
		return endDate;
	}

	@Override
	public String getMinAppVersion() {
		return minAppVersion;
	}

	@Override
	public String getBusinessNotes() {
		return businessNotes;
	}

	@Override
	public String getPlatformVersion() {
		return platformVersion;
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	@Override
	public String getApp() {
		return app;
	}

	@Override
	public int getActive() {
		return active;
	}

	@Override
	public String getCountry() {
		return country;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public String getMaxAppVersion() {
		return maxAppVersion;
	}

	@Override
	public String getProcessingDescriptor() {
		return processingDescriptor;
	}

	@Override
	public int getSortOrder() {
		return sortOrder;
	}
    
    @Override
	public int getSuggestFlag() {
		return suggestFlag;
	}

	@Override
	public String getPromoStatus() {
		return promoStatus;
	}

	@Override
	public ProductType getProductType() {
		// This and the getters below read the nested product, so they require it to be present.
		return product.productType;
	}

	@Override
	public boolean isRecurring() {
		return product.recurring;
	}

	@Override
	public String getProductBillingPeriod() {
		return product.productUnitOfDurationType;
	}

	@Override
	public long getDuration() {
		return product.duration;
	}

	@Override
	public ProductEntitlement[] getProductEntitlements() {
		// Returns the array itself, not a copy, so changes made by a caller are visible in this
		// product.
		return product.entitlements;
	}

	@Override
	public ProductFeature[] getProductFeatures() {
		return product.features;
	}


	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets only displayPrice. While priceMicros is not -1, getDisplayPrice ignores it: with
	 * 1990000 micros, setPrice("3.50") still yields 1.99.
	 */
	@Override
	public void setPrice(String price) {
		this.displayPrice = price;
	}

	public static class ProductEntitlement implements Serializable {

		private String code;

		/**
		 * The JSON keys "id" and "name" fill skuId and skuName.
		 */
		@SerializedName("id") private String skuId;
		@SerializedName("name") private String skuName;
		private String description;

		private long created;
		private long updated;

		private long expirationDate;

		private ProductEntitlement() {}

		public String getCode() {
			return code;
		}

		public String getSkuName() {
			return skuName;
		}

		public String getSkuId() {
			return skuId;
		}

		public long getCreatedDate() {
			return created;
		}

		/**
		 * Returns the updated field under the last-modified name.
		 */
		public long getLastModifiedDate() {
			return updated;
		}

		public long getExpirationDate() {
			return expirationDate;
		}
	}


	/**
	 * Holds the nested product data that the Product getters delegate to; it has no accessors of
	 * its own.
	 */
	private static class InternalProduct implements Serializable {

		private static final long serialVersionUID = -1;

		private ProductType productType;
		private boolean recurring;
		private String productUnitOfDurationType;
		private long duration;
		private ProductEntitlement[] entitlements;
		private ProductFeature[] features;
	}

	public static class ProductFeature implements Serializable {

		private String id;
		private long created;
		private long updated;

		private String name;
		private String description;

		private String currency;
		/**
		 * Quantity is kept as BigDecimal, so amounts are not rounded to double.
		 */
		private BigDecimal quantity;
		private String creditType;
		private Balance.BalanceType balanceType;

		public String getId() {
			return id;
		}

		public long getCreated() {
			return created;
		}

		public long getUpdated() {
			return updated;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getCurrency() {
			return currency;
		}

		public BigDecimal getQuantity() {
			return quantity;
		}

		public String getCreditType() {
			return creditType;
		}

		public Balance.BalanceType getBalanceType() {
			return balanceType;
		}
	}

    @Override
    public String toString() {
        // InternalProduct does not override toString, so the product entry prints as its class
        // name and hash.
        return "ProductImpl{" +
            "id='" + this.id + '\'' +
            ", created=" + this.created +
            ", updated=" + this.updated +
            ", name='" + this.name + '\'' +
            ", description='" + this.description + '\'' +
            ", displayPrice='" + this.displayPrice + '\'' +
            ", priceMicros=" + this.priceMicros +
            ", currency='" + this.currency + '\'' +
            ", store='" + this.store + '\'' +
            ", externalProductId='" + this.externalProductId + '\'' +
            ", subscription=" + this.subscription +
            ", startDate='" + this.startDate + '\'' +
            ", endDate='" + this.endDate + '\'' +
            ", minAppVersion='" + this.minAppVersion + '\'' +
            ", businessNotes='" + this.businessNotes + '\'' +
            ", platformVersion='" + this.platformVersion + '\'' +
            ", platform='" + this.platform + '\'' +
            ", app='" + this.app + '\'' +
            ", active=" + this.active +
            ", country='" + this.country + '\'' +
            ", language='" + this.language + '\'' +
            ", maxAppVersion='" + this.maxAppVersion + '\'' +
            ", processingDescriptor='" + this.processingDescriptor + '\'' +
            ", sortOrder=" + this.sortOrder +
            ", product=" + this.product +
            ", suggestFlag=" + this.suggestFlag +
            ", promoStatus='" + this.promoStatus + '\'' +
            '}';
    }
}
