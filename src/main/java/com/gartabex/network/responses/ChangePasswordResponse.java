/*
 * Holds the password-change reply with its type given as Object, plus a nested enum listing three
 * outcomes.
 */
package com.gartabex.network.responses;

public class ChangePasswordResponse extends Response<Object> {

    public enum ChangePassword { SUCCESSFUL, PASSWORD_DID_NOT_MATCH, INVALID_PASSWORD }

    public ChangePasswordResponse() {
        super(Object.class);
    }
}
