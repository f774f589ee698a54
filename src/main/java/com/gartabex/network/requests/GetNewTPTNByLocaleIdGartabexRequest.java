/*
 * Requests a new number for a locale; the body must be a GetNewTPTNByLocaleIdValues, and the URL,
 * method, plain-text flag and headers pass straight to GartabexRequest.
 */
package com.gartabex.network.requests;

import com.gartabex.data.GetNewTPTNByLocaleIdValues;

public class GetNewTPTNByLocaleIdGartabexRequest extends GartabexRequest {

    public GetNewTPTNByLocaleIdGartabexRequest(String url, String method, GetNewTPTNByLocaleIdValues body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
