package com.gartabex.network.requests;

/** Posts one sticker analytics event (a JSON string) and takes the reply as text. */
public class SwyftMediaGartabexRequest extends GartabexRequest {

    public SwyftMediaGartabexRequest(String url, String method, boolean responsePlainText, String analytics) {
        super(url, method, analytics, responsePlainText, null);
    }
}
