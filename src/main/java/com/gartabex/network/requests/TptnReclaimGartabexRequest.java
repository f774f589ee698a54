/*
 * Reclaims a number, with the caller giving the body as a ready-made String.
 */
package com.gartabex.network.requests;

public class TptnReclaimGartabexRequest extends GartabexRequest {

    public TptnReclaimGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
