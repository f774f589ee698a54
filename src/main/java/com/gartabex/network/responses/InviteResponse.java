/*
 * Invite reply whose body is read as a single String value.
 */
package com.gartabex.network.responses;

public class InviteResponse extends Response<String> {

    public InviteResponse() {
        super(String.class);
    }
}
