/*
 * Sends a game invitation whose body, an InviteGameBody, carries the sender and receiver JIDs, the
 * game name and a trace ID, all supplied by the caller.
 */
package com.gartabex.network.requests;

public class InviteGameGartabexRequest extends GartabexRequest {

    public InviteGameGartabexRequest(String url, String method, InviteGameBody body) {
        super(url, method, body);
    }

    /**
     * All four fields are final and have no setters, so a body cannot change after it is built.
     */
    public static class InviteGameBody {
        private final String fromJid;
        private final String toJid;
        private final String gameName;
        private final String traceId;

        public InviteGameBody(String fromJid, String toJid, String gameName, String traceId) {
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.gameName = gameName;
            this.traceId = traceId;
        }
    }
}
