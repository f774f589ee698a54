/*
 * Opt-in reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class OptinResponse extends Response<Object> {

    public OptinResponse() {
        super(Object.class);
    }
}
