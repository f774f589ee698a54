package com.gartabex.network.responses;

/** 201 with Location = the new user url and {"username": ...}. */
public class RegistrationResponse extends Response<RegistrationResponse.Registration> {

    /** The user name the new account logs in with. */
    public String getUserCredential() {
        return getResponseBody() != null ? getResponseBody().getUsername() : null;
    }

    public RegistrationResponse() {
        super(RegistrationResponse.Registration.class);
    }

    public static class Registration {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
