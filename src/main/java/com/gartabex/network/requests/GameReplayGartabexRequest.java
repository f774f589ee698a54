/*
 * Request whose body object holds one string field, so the update text sits nested inside the JSON
 * body.
 */
package com.gartabex.network.requests;

public class GameReplayGartabexRequest extends GartabexRequest {

    public GameReplayGartabexRequest(String url, String method, Body body) {
        super(url, method, body);
    }

    public static class Body {
        private final String updateJsonBlob;

        public Body(String updateJsonBlob) {
            this.updateJsonBlob = updateJsonBlob;
        }
    }
}
