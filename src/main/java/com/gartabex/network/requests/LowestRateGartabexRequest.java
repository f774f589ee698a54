/*
 * Looks up the lowest rate, passing URL, method, any body, the plain-text flag and headers
 * unchanged.
 */
package com.gartabex.network.requests;

public class LowestRateGartabexRequest extends GartabexRequest {

    public LowestRateGartabexRequest(String url, String method, Object body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
