/*
 * Refreshes the balance with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class RefreshBalanceGartabexRequest extends GartabexRequest {

    public RefreshBalanceGartabexRequest(String url, String method) {
        super(url, method);
    }
}
