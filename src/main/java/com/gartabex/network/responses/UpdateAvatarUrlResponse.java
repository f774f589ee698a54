/*
 * Avatar-update reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class UpdateAvatarUrlResponse extends Response<Object> {

    public UpdateAvatarUrlResponse() {
        super(Object.class);
    }
}
