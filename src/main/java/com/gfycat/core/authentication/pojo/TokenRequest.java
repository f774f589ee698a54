/*
 * Builds the two token request bodies, which differ in grant type and refresh token; the client id
 * and secret are copied from the given application info.
 */
package com.gfycat.core.authentication.pojo;

import com.google.gson.annotations.SerializedName;
import com.gfycat.core.GfycatApplicationInfo;

/**
 * Body of a token request: an application token (client credentials) or a refresh of a user token.
 */
public class TokenRequest {
    @SerializedName("grant_type")
    private final String grantType;
    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("client_secret")
    private final String clientSecret;
    @SerializedName("refresh_token")
    private final String refreshToken;

    /**
     * info is dereferenced here, so it must not be null.
     */
    private TokenRequest(String grantType, GfycatApplicationInfo info, String refreshToken) {
        this.grantType = grantType;
        this.clientId = info.clientId;
        this.clientSecret = info.clientSecret;
        this.refreshToken = refreshToken;
    }

    public static TokenRequest applicationTokenRequest(GfycatApplicationInfo info) {
        // No refresh token for this grant; with Gson's default settings a null field is left out
        // of the JSON.
        return new TokenRequest("client_credentials", info, null);
    }

    public static TokenRequest refreshUserTokenRequest(GfycatApplicationInfo info, String refreshToken) {
        return new TokenRequest("refresh", info, refreshToken);
    }
}
