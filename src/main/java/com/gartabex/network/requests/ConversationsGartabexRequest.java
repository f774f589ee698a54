/*
 * Bodiless request; the base class adds no headers and parses JSON.
 */
package com.gartabex.network.requests;

public class ConversationsGartabexRequest extends GartabexRequest {

    public ConversationsGartabexRequest(String url, String method) {
        super(url, method);
    }
}
