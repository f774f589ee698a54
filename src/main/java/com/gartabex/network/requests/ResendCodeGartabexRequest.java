package com.gartabex.network.requests;

/** Asks the server to send the SIM activation code again, to the e-mail in the body {"email": ...}. */
public class ResendCodeGartabexRequest extends GartabexRequest {

    public ResendCodeGartabexRequest(String url, String method, String email) {
        super(url, method, new Body(email));
    }

    private static class Body {
        private final String email;

        Body(String email) {
            this.email = email;
        }
    }
}
