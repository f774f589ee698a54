/*
 * Declares a store product record: identity and timestamps, name and description, and price both
 * as a display BigDecimal and as int micros. It also covers store and platform targeting, app
 * version bounds, sort and promotion fields, type, billing period, duration, and entitlement and
 * feature arrays typed by ProductImpl's nested classes. Only name, description, price and price
 * micros have setters.
 */
package com.gartabex.billing;

import com.gartabex.billing.impl.ProductImpl;

import java.math.BigDecimal;

/** A product of the app store (credits, subscriptions, sticker packs, swaps). */
public interface Product {

    /**
     * These three kinds are all getProductType can return; whether a product is a subscription is
     * a separate boolean.
     */
    enum ProductType {
        CONSUMABLE, NONCONSUMABLE, SWAP
    }

    String getProductId();

    long getCreated();

    long getUpdated();

    String getName();

    String getDescription();

    boolean isActive();

    BigDecimal getDisplayPrice();

    int getPriceMicros();

    void setPriceMicros(int priceMicros);

    String getCurrency();

    String getStore();

    String getExternalProductId();

    boolean isSubscription();

    String getStartDate();

    String getEndDate();

    String getMinAppVersion();

    String getBusinessNotes();

    String getPlatformVersion();

    String getPlatform();

    String getApp();

    int getActive();

    String getCountry();

    String getLanguage();

    String getMaxAppVersion();

    String getProcessingDescriptor();

    int getSortOrder();

    int getSuggestFlag();

    String getPromoStatus();

    ProductType getProductType();

    boolean isRecurring();

    String getProductBillingPeriod();

    long getDuration();

    ProductImpl.ProductEntitlement[] getProductEntitlements();

    ProductImpl.ProductFeature[] getProductFeatures();

    void setName(String name);

    void setDescription(String description);

    void setPrice(String price);
}
