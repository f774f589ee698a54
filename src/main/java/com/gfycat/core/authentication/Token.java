/*
 * Defines the serializable token contract and a NO_TOKEN sentinel that stands for the absence of a
 * token.
 */
package com.gfycat.core.authentication;

import com.gfycat.core.gfycatapi.pojo.ErrorMessage;

import java.io.Serializable;

/**
 * Token interface
 */
public interface Token extends Serializable {

    long serialVersionUID = 2394850107646685071L;

    /**
     * NO_TOKEN returns null for every token value and a NoToken error; TokenStorage passes it as
     * its default, and TokenRenewerImpl checks for it to decide on an application token request.
     */
    Token NO_TOKEN = new Token() {
        @Override
        public ErrorMessage getError() {
            return new ErrorMessage("NoToken", "NoToken");
        }

        @Override
        public String getAccessToken() {
            return null;
        }

        @Override
        public String getRefreshToken() {
            return null;
        }

        @Override
        public String getUserid() {
            return null;
        }
    };

    /**
     * Returns Refresh Token
     */
    String getRefreshToken();

    /**
     * Returns Access token
     */
    String getAccessToken();

    /**
     * Returns User Id
     */
    String getUserid();

    /**
     * Returns ErrorMessage associated with the token
     */
    ErrorMessage getError();
}
