/*
 * Sends a verification, whose body must be a VerificationValues, along with the plain-text flag
 * and headers.
 */
package com.gartabex.network.requests;

import com.gartabex.data.VerificationValues;

public class UserVerifyGartabexRequest extends GartabexRequest {

    public UserVerifyGartabexRequest(String url, String method, VerificationValues body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
