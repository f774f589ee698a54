/*
 * Holds the emojitones reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class FetchEmojitonesResponse extends Response<Object> {

    public FetchEmojitonesResponse() {
        super(Object.class);
    }
}
