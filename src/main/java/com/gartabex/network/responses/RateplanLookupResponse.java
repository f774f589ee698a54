/*
 * Rate-plan reply whose body is read directly into RatePlanImpl from the billing package.
 */
package com.gartabex.network.responses;

import com.gartabex.billing.impl.RatePlanImpl;

public class RateplanLookupResponse extends Response<RatePlanImpl> {

    public RateplanLookupResponse() {
        super(RatePlanImpl.class);
    }
}
