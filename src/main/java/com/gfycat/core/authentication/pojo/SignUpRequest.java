/*
 * Carries the username, password and email given at construction; the fields are final and have no
 * accessors.
 */
package com.gfycat.core.authentication.pojo;

/**
 * Body of a sign-up request.
 */
public class SignUpRequest {
    private final String username;
    private final String password;
    private final String email;

    public SignUpRequest(String username, String password, String email) {
        this.username = username;
        this.password = password;
        this.email = email;
    }
}
