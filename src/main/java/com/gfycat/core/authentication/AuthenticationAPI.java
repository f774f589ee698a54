package com.gfycat.core.authentication;

import com.gfycat.core.authentication.pojo.AuthenticationToken;
import com.gfycat.core.authentication.pojo.TokenRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Single;

/**
 * Represents authentication ENDPOINTS
 */
public interface AuthenticationAPI {

    /**
     * Both endpoints share this path, so the Rx variant and the synchronous Call variant always
     * request the same token endpoint.
     */
    String PATH = "oauth/token";

    /**
     * Requests token using Rx Single
     */
    @POST(PATH)
    Single<AuthenticationToken> requestToken(@Body TokenRequest tokenRequest);

    /**
     * Requests token using standard Call implementation
     */
    @POST(PATH)
    Call<AuthenticationToken> requestTokenCall(@Body TokenRequest tokenRequest);

}
