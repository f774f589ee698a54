package com.gfycat.core.authentication;

import com.gfycat.core.GfycatApplicationInfo;
import com.gfycat.core.authentication.pojo.AuthenticationToken;

import java.io.IOException;

import retrofit2.Response;

/**
 * Contract of the object that requests a renewed {@link AuthenticationToken} for the old one using the {@link AuthenticationAPI} provided
 * and returns the {@link Response}
 */
public interface TokenRenewer {

    /**
     * Returns the raw Response so callers can check the HTTP status. A network failure surfaces as
     * an IOException.
     */
    Response<AuthenticationToken> reNew(
            GfycatApplicationInfo applicationInfo,
            AuthenticationAPI authenticationAPI,
            Token oldToken
    ) throws IOException;
}
