/*
 * Declares the read-only fields of a store purchase: ids, sku, time, state, payload, token, raw
 * JSON and signature.
 */
package com.gartabex.billing;

/** A store purchase. */
public interface Order {

    String getItemType();

    String getOrderId();

    String getPackageName();

    String getSku();

    long getPurchaseTime();

    int getPurchaseState();

    String getDeveloperPayload();

    String getToken();

    String getOriginalJson();

    String getSignature();
}
