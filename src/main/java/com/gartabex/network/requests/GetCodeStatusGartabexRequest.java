/*
 * Requests the code status with no body, giving GartabexRequest only the URL and method.
 */
package com.gartabex.network.requests;

public class GetCodeStatusGartabexRequest extends GartabexRequest {

    public GetCodeStatusGartabexRequest(String url, String method) {
        super(url, method);
    }
}
