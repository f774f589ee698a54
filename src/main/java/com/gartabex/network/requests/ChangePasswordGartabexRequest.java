/*
 * Request whose ChangePassword body is not a String, so it goes out as JSON.
 */
package com.gartabex.network.requests;

import com.gartabex.data.impl.ChangePassword;

public class ChangePasswordGartabexRequest extends GartabexRequest {

    public ChangePasswordGartabexRequest(String url, String method, ChangePassword body) {
        super(url, method, body);
    }
}
