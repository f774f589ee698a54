/*
 * Chooses which token request to make for a given old token and runs it synchronously, returning
 * the raw Retrofit response.
 */
package com.gfycat.core.authentication;

import android.text.TextUtils;

import com.gfycat.core.GfycatApplicationInfo;
import com.gfycat.core.authentication.pojo.AuthenticationToken;
import com.gfycat.core.authentication.pojo.TokenRequest;

import java.io.IOException;

import retrofit2.Response;

public class TokenRenewerImpl implements TokenRenewer {

    @Override
    public Response<AuthenticationToken> reNew(GfycatApplicationInfo gfycatApplicationInfo, AuthenticationAPI authenticationAPI, Token token) throws IOException {
        final Response<AuthenticationToken> execute;
        // A null token or the NO_TOKEN sentinel gets an application token request; the anonymous
        // class does not override equals, so this is an identity comparison.
        if (token == null || Token.NO_TOKEN.equals(token)) {
            execute = authenticationAPI.requestTokenCall(TokenRequest.applicationTokenRequest(gfycatApplicationInfo)).execute();
        } else if (!TextUtils.isEmpty(token.getRefreshToken())) {
            execute = authenticationAPI.requestTokenCall(TokenRequest.refreshUserTokenRequest(gfycatApplicationInfo, token.getRefreshToken())).execute();
        } else {
            execute = authenticationAPI.requestTokenCall(TokenRequest.applicationTokenRequest(gfycatApplicationInfo)).execute();
        }
        return execute;
    }
}
