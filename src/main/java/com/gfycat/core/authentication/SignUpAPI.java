/*
 * Retrofit endpoint that posts a SignUpRequest to users and emits the returned AuthenticationToken
 * as an Rx Single.
 */
package com.gfycat.core.authentication;

import com.gfycat.core.authentication.pojo.AuthenticationToken;
import com.gfycat.core.authentication.pojo.SignUpRequest;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Single;

public interface SignUpAPI {

    @POST("users")
    Single<AuthenticationToken> signUp(@Body SignUpRequest signUpRequest);
}
