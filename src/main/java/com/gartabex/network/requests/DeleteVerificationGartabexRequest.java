/*
 * Forwards a String body, the plain-text response flag and optional headers to the base request
 * unchanged.
 */
package com.gartabex.network.requests;

public class DeleteVerificationGartabexRequest extends GartabexRequest {

    public DeleteVerificationGartabexRequest(String url, String method, String body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
