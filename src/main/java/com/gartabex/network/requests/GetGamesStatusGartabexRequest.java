/*
 * Requests the games status with no body, giving GartabexRequest only the URL and method.
 */
package com.gartabex.network.requests;

public class GetGamesStatusGartabexRequest extends GartabexRequest {

    public GetGamesStatusGartabexRequest(String url, String method) {
        super(url, method);
    }
}
