/*
 * Fetches trending GIFs with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class TrendingGifsGartabexRequest extends GartabexRequest {

    public TrendingGifsGartabexRequest(String url, String method) {
        super(url, method);
    }
}
