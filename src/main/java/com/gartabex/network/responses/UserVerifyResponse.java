/*
 * Verify reply whose body is read as a single String value.
 */
package com.gartabex.network.responses;

public class UserVerifyResponse extends Response<String> {

    public UserVerifyResponse() {
        super(String.class);
    }
}
