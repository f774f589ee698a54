/*
 * Holds the reply to deleting a matchable, with the reply typed as a String.
 */
package com.gartabex.network.responses;

public class DeleteMatchableResponse extends Response<String> {

    public DeleteMatchableResponse() {
        super(String.class);
    }
}
