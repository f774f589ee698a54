/*
 * Fetches stickers with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class StickersGartabexRequest extends GartabexRequest {

    public StickersGartabexRequest(String url, String method) {
        super(url, method);
    }
}
