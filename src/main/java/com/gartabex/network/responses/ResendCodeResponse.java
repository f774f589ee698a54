package com.gartabex.network.responses;

/** The server's answer to a resend-code request: 200 once the code is on its way, 404 for an e-mail it does not know. */
public class ResendCodeResponse extends Response<String> {

    public ResendCodeResponse() {
        super(String.class);
    }
}
