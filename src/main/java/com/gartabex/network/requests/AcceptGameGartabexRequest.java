/*
 * Request whose body carries the sender JID, game name and invite trace id; the body is not a
 * String, so the base class sends it as JSON.
 */
package com.gartabex.network.requests;

public class AcceptGameGartabexRequest extends GartabexRequest {

    public AcceptGameGartabexRequest(String url, String method, AcceptGameBody body) {
        super(url, method, body);
    }

    public static class AcceptGameBody {
        private final String fromJid;
        private final String gameName;
        private final String inviteTraceId;

        public AcceptGameBody(String fromJid, String gameName, String inviteTraceId) {
            this.fromJid = fromJid;
            this.gameName = gameName;
            this.inviteTraceId = inviteTraceId;
        }
    }
}
