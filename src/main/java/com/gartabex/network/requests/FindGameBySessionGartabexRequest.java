/*
 * Bodiless request with default JSON parsing and no extra headers.
 */
package com.gartabex.network.requests;

public class FindGameBySessionGartabexRequest extends GartabexRequest {

    public FindGameBySessionGartabexRequest(String url, String method) {
        super(url, method);
    }
}
