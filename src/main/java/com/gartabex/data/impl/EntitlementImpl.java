/*
 * Holds one entitlement as strings fixed at construction: a code, a SKU name and id, and three
 * server dates. Only the expiration date is interpreted. It is parsed through UserImpl.parseDate
 * each time isExpired is asked, so the answer follows the clock rather than a value stored once.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Entitlement;

import java.util.Date;

public class EntitlementImpl implements Entitlement {

    private final String code;
    private final String skuName;
    private final String skuId;
    private final String createdDate;
    private final String lastModifiedDate;
    private final String expirationDate;

    public EntitlementImpl(String code, String skuName, String skuId, String createdDate, String lastModifiedDate,
                           String expirationDate) {
        this.code = code;
        this.skuName = skuName;
        this.skuId = skuId;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
        this.expirationDate = expirationDate;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getSkuName() {
        return skuName;
    }

    @Override
    public String getSkuId() {
        return skuId;
    }

    @Override
    public String getExpirationDate() {
        return expirationDate;
    }

    /** An entitlement without an expiration date never expires; an unreadable date counts as expired. */
    @Override
    public boolean isExpired() {
        if (expirationDate == null || expirationDate.isEmpty()) {
            return false;
        }
        // parseDate tries a date-time and then a date-only pattern in UTC and yields null when
        // neither fits. The comparison is against the current time at each call, so the same
        // object turns expired once that moment passes.
        Date expiration = UserImpl.parseDate(expirationDate);
        return expiration == null || expiration.before(new Date());
    }
}
