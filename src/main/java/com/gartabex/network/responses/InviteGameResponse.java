/*
 * Game-invite reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class InviteGameResponse extends Response<Object> {

    public InviteGameResponse() {
        super(Object.class);
    }
}
