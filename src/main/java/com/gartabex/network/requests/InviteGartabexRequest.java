/*
 * Sends an invite whose body is already a String, together with the plain-text flag and headers.
 */
package com.gartabex.network.requests;

public class InviteGartabexRequest extends GartabexRequest {

    public InviteGartabexRequest(String url, String method, String body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
