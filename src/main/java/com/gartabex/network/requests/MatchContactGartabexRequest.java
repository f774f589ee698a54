package com.gartabex.network.requests;

import java.util.List;

/** Body: the JSON array of contact method values to match. */
public class MatchContactGartabexRequest extends GartabexRequest {

    public MatchContactGartabexRequest(String url, String method, List<String> body) {
        super(url, method, body);
    }
}
