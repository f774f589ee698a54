/*
 * Bodiless request with default JSON parsing and no extra headers.
 */
package com.gartabex.network.requests;

public class CallLogGartabexRequest extends GartabexRequest {

    public CallLogGartabexRequest(String url, String method) {
        super(url, method);
    }
}
