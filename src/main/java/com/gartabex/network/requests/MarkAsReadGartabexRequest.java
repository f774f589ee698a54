/*
 * Marks items as read, with the caller giving the body as a ready-made String.
 */
package com.gartabex.network.requests;

public class MarkAsReadGartabexRequest extends GartabexRequest {

    public MarkAsReadGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
