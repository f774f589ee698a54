/*
 * Requests the available locales, passing URL, method, body, plain-text flag and headers unchanged
 * to GartabexRequest.
 */
package com.gartabex.network.requests;

public class GetAvailableLocalesGartabexRequest extends GartabexRequest {

    public GetAvailableLocalesGartabexRequest(String url, String method, Object body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
