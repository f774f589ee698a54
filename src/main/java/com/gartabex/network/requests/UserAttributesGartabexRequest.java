/*
 * Fetches user attributes with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class UserAttributesGartabexRequest extends GartabexRequest {

    public UserAttributesGartabexRequest(String url, String method) {
        super(url, method);
    }
}
