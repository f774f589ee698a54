/*
 * Request carrying a prebuilt String body, sent unchanged by the base class.
 */
package com.gartabex.network.requests;

public class CallLogMarkAsReadGartabexRequest extends GartabexRequest {

    public CallLogMarkAsReadGartabexRequest(String url, String method, String body) {
        super(url, method, body);
    }
}
