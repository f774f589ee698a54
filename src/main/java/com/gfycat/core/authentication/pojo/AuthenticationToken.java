/*
 * Holds the tokens, owner id and error that the token endpoint returns; Gson fills the fields from
 * JSON, and the getters return them unchanged.
 */
package com.gfycat.core.authentication.pojo;

import com.google.gson.annotations.SerializedName;
import com.gfycat.core.authentication.Token;
import com.gfycat.core.gfycatapi.pojo.ErrorMessage;

/**
 * The token endpoint's answer.
 */
public class AuthenticationToken implements Token {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * The JSON resource_owner value is what getUserid returns.
     */
    @SerializedName("resource_owner")
    private String userid;
    /**
     * This field has no annotation, so its JSON key is the field name.
     */
    private ErrorMessage errorMessage;

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getUserid() {
        return userid;
    }

    @Override
    public ErrorMessage getError() {
        return errorMessage;
    }
}
