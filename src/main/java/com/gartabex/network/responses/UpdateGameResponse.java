/*
 * Game-update reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class UpdateGameResponse extends Response<Object> {

    public UpdateGameResponse() {
        super(Object.class);
    }
}
