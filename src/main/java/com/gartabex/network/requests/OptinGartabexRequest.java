/*
 * Sends an opt-in choice. Its Optin body holds one final flag, optedIn, which is fixed when the
 * object is built and cannot change afterwards.
 */
package com.gartabex.network.requests;

public class OptinGartabexRequest extends GartabexRequest {

    public OptinGartabexRequest(String url, String method, Optin body) {
        super(url, method, body);
    }

    public static class Optin {
        private final boolean optedIn;

        public Optin(boolean optedIn) {
            this.optedIn = optedIn;
        }
    }
}
