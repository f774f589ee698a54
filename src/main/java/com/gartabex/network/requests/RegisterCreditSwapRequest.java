/*
 * Registers a credit swap. The caller builds a CreditSwapRequest holding a developer payload, an
 * account ID and a uuid, and it travels as the body.
 */
package com.gartabex.network.requests;

public class RegisterCreditSwapRequest extends GartabexRequest {

    public RegisterCreditSwapRequest(String url, String method, CreditSwapRequest body) {
        super(url, method, body);
    }

    /**
     * All three fields are final and are set only by this constructor, so every value must be
     * known before the request is made.
     */
    public static class CreditSwapRequest {
        private final String developerPayload;
        private final String accountId;
        private final String uuid;

        public CreditSwapRequest(String developerPayload, String accountId, String uuid) {
            this.developerPayload = developerPayload;
            this.accountId = accountId;
            this.uuid = uuid;
        }
    }
}
