/*
 * Requests the persona with no body, giving GartabexRequest only the URL and method.
 */
package com.gartabex.network.requests;

public class GetPersonaGartabexRequest extends GartabexRequest {

    public GetPersonaGartabexRequest(String url, String method) {
        super(url, method);
    }
}
