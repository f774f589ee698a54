/*
 * Sends a TrackMatchales request with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class TrackMatchalesGartabexRequest extends GartabexRequest {

    public TrackMatchalesGartabexRequest(String url, String method) {
        super(url, method);
    }
}
