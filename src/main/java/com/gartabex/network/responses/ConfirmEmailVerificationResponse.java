/*
 * Holds the e-mail confirmation reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class ConfirmEmailVerificationResponse extends Response<Object> {

    public ConfirmEmailVerificationResponse() {
        super(Object.class);
    }
}
