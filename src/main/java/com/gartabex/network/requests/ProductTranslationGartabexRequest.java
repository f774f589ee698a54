/*
 * Fetches product translations with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class ProductTranslationGartabexRequest extends GartabexRequest {

    public ProductTranslationGartabexRequest(String url, String method) {
        super(url, method);
    }
}
