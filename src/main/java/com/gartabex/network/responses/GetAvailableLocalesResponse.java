/*
 * Holds the available-locales reply, typed as AvailableLocalesImpl, the class passed to Response.
 */
package com.gartabex.network.responses;

import com.gartabex.data.impl.AvailableLocalesImpl;

public class GetAvailableLocalesResponse extends Response<AvailableLocalesImpl> {

    public GetAvailableLocalesResponse() {
        super(AvailableLocalesImpl.class);
    }
}
