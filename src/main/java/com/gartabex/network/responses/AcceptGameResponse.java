/*
 * Holds the reply to accepting a game, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class AcceptGameResponse extends Response<Object> {

    public AcceptGameResponse() {
        super(Object.class);
    }
}
