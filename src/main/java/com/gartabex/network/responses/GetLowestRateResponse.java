/*
 * Lowest-rate reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class GetLowestRateResponse extends Response<Object> {

    public GetLowestRateResponse() {
        super(Object.class);
    }
}
