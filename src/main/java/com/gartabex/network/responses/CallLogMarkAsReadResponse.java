/*
 * Holds the reply to marking call logs read, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class CallLogMarkAsReadResponse extends Response<Object> {

    public CallLogMarkAsReadResponse() {
        super(Object.class);
    }
}
