/*
 * Sends a game update. Its UpdateGameBody holds the sender JID, the update content and the board
 * ID, all final.
 */
package com.gartabex.network.requests;

public class UpdateGameGartabexRequest extends GartabexRequest {

    public UpdateGameGartabexRequest(String url, String method, UpdateGameBody body) {
        super(url, method, body);
    }

    public static class UpdateGameBody {
        private final String fromJid;
        /**
         * Held as a String, so the caller must serialize the update before building the body.
         */
        private final String updateJsonBlob;
        private final String boardId;

        public UpdateGameBody(String fromJid, String updateJsonBlob, String boardId) {
            this.fromJid = fromJid;
            this.updateJsonBlob = updateJsonBlob;
            this.boardId = boardId;
        }
    }
}
