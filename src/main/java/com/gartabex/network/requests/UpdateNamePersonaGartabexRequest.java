/*
 * Renames the persona, taking an UpdateNamePersonaImpl body with the plain-text flag and headers.
 */
package com.gartabex.network.requests;

import com.gartabex.data.impl.UpdateNamePersonaImpl;

public class UpdateNamePersonaGartabexRequest extends GartabexRequest {

    public UpdateNamePersonaGartabexRequest(String url, String method, UpdateNamePersonaImpl body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
