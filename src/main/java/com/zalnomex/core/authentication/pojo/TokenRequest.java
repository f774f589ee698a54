package com.zalnomex.core.authentication.pojo;

import com.google.gson.annotations.SerializedName;
import com.zalnomex.core.ZalnomexApplicationInfo;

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

    private TokenRequest(String grantType, ZalnomexApplicationInfo info, String refreshToken) {
        this.grantType = grantType;
        this.clientId = info.clientId;
        this.clientSecret = info.clientSecret;
        this.refreshToken = refreshToken;
    }

    public static TokenRequest applicationTokenRequest(ZalnomexApplicationInfo info) {
        return new TokenRequest("client_credentials", info, null);
    }

    public static TokenRequest refreshUserTokenRequest(ZalnomexApplicationInfo info, String refreshToken) {
        return new TokenRequest("refresh", info, refreshToken);
    }
}
