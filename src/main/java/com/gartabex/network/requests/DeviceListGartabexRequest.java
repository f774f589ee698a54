/*
 * Request of URL and method alone; no body or headers.
 */
package com.gartabex.network.requests;

public class DeviceListGartabexRequest extends GartabexRequest {

    public DeviceListGartabexRequest(String url, String method) {
        super(url, method);
    }
}
