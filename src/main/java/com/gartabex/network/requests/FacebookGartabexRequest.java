/*
 * Request defined by URL and method alone, with the reply parsed as JSON.
 */
package com.gartabex.network.requests;

public class FacebookGartabexRequest extends GartabexRequest {

    public FacebookGartabexRequest(String url, String method) {
        super(url, method);
    }
}
