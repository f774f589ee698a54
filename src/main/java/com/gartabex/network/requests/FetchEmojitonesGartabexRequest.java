/*
 * Forwards every base setting, so a caller can add headers and ask for the raw text reply.
 */
package com.gartabex.network.requests;

public class FetchEmojitonesGartabexRequest extends GartabexRequest {

    public FetchEmojitonesGartabexRequest(String url, String method, Object body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }
}
