/*
 * Request carrying only a url and HTTP method: no body, no headers, not plain-text.
 */
package com.gartabex.network.requests;

public class GetUserUrlGartabexRequest extends GartabexRequest {

    public GetUserUrlGartabexRequest(String url, String method) {
        super(url, method);
    }
}
