/*
 * Updates the last-seen value. The caller picks the method and a LastSeenRequest body holding one
 * long, lastSeen, which cannot change after construction.
 */
package com.gartabex.network.requests;

public class PatchLastSeenGartabexRequest extends GartabexRequest {

    public PatchLastSeenGartabexRequest(String url, String method, LastSeenRequest body) {
        super(url, method, body);
    }

    public static class LastSeenRequest {
        private final long lastSeen;

        public LastSeenRequest(long lastSeen) {
            this.lastSeen = lastSeen;
        }
    }
}
