/*
 * Request with a String body passed through as is and no extra headers.
 */
package com.gartabex.network.requests;

public class DeleteConversationGartabexRequest extends GartabexRequest {

    public DeleteConversationGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
