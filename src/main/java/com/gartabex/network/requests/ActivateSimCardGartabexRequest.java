/*
 * Passes a ready-made String body, which the base class sends unchanged.
 */
package com.gartabex.network.requests;

public class ActivateSimCardGartabexRequest extends GartabexRequest {

    public ActivateSimCardGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
