/*
 * Holds the reply to finding a game by session, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class FindGameBySessionResponse extends Response<Object> {

    public FindGameBySessionResponse() {
        super(Object.class);
    }
}
