/*
 * Request with URL and method only; no body, no extra headers.
 */
package com.gartabex.network.requests;

public class DataBalanceGartabexRequest extends GartabexRequest {

    public DataBalanceGartabexRequest(String url, String method) {
        super(url, method);
    }
}
