/*
 * Matches a single contact with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class SingleMatchContactGartabexRequest extends GartabexRequest {

    public SingleMatchContactGartabexRequest(String url, String method) {
        super(url, method);
    }
}
