/*
 * Plain request with only a URL and method; no body or extra headers.
 */
package com.gartabex.network.requests;

public class EarningLedgerRequest extends GartabexRequest {

    public EarningLedgerRequest(String url, String method) {
        super(url, method);
    }
}
