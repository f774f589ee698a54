/*
 * User-attributes reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class UserAttributesResponse extends Response<Object> {

    public UserAttributesResponse() {
        super(Object.class);
    }
}
