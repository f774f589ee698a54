/*
 * Passes body, plain-text flag and headers (null allowed) straight to the full base constructor.
 */
package com.gartabex.network.requests;

public class DeleteMatchableGartabexRequest extends GartabexRequest {

    public DeleteMatchableGartabexRequest(String url, String method, String body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
