/*
 * Last-seen patch reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class PatchLastSeenResponse extends Response<Object> {

    public PatchLastSeenResponse() {
        super(Object.class);
    }
}
