/*
 * Verifications reply whose body class is plain Object, with no typed fields.
 */
package com.gartabex.network.responses;

public class UserVerificationsResponse extends Response<Object> {

    public UserVerificationsResponse() {
        super(Object.class);
    }
}
