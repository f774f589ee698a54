/*
 * Holds the reply to deleting a verification, with the reply typed as a String.
 */
package com.gartabex.network.responses;

public class DeleteVerificationResponse extends Response<String> {

    public DeleteVerificationResponse() {
        super(String.class);
    }
}
