/*
 * Sends a user-verifications request, passing URL, method, any body, the plain-text flag and
 * headers unchanged.
 */
package com.gartabex.network.requests;

public class UserVerificationsGartabexRequest extends GartabexRequest {

    public UserVerificationsGartabexRequest(String url, String method, Object body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
