package com.gartabex.billing;

/** The store's listing of a product: title, description and price. */
public interface SkuDetails {

    String getSku();

    String getType();

    String getPrice();

    String getTitle();

    String getDescription();

    int getPriceAmountMicros();
}
