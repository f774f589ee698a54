/*
 * Request sending a prebuilt String body unchanged, with JSON response parsing.
 */
package com.gartabex.network.requests;

public class DeleteCallLogGartabexRequest extends GartabexRequest {

    public DeleteCallLogGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
