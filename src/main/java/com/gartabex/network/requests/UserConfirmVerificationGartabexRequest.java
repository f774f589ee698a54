/*
 * Confirms a user verification, passing URL, method, any body, the plain-text flag and headers
 * unchanged.
 */
package com.gartabex.network.requests;

public class UserConfirmVerificationGartabexRequest extends GartabexRequest {

    public UserConfirmVerificationGartabexRequest(String url, String method, Object body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
