/*
 * Holds the reply to deleting a call log, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class DeleteCallLogResponse extends Response<Object> {

    public DeleteCallLogResponse() {
        super(Object.class);
    }
}
