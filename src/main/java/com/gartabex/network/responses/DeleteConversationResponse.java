/*
 * Holds the reply to deleting a conversation, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class DeleteConversationResponse extends Response<Object> {

    public DeleteConversationResponse() {
        super(Object.class);
    }
}
