/*
 * Holds the phone confirmation reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class ConfirmPhoneVerificationResponse extends Response<Object> {

    public ConfirmPhoneVerificationResponse() {
        super(Object.class);
    }
}
