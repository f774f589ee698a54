/*
 * Lists blocked contact methods with no body, giving only the URL and method.
 */
package com.gartabex.network.requests;

public class ListContactMethodsBlockedRequest extends GartabexRequest {

    public ListContactMethodsBlockedRequest(String url, String method) {
        super(url, method);
    }
}
