/*
 * Retrofit interface that posts a reCAPTCHA token as a form field to the checkRecaptcha endpoint
 * and emits the parsed RecaptchaResponse.
 */
package com.gartabex.android.firebase;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FirebaseFunctionsService {

    @FormUrlEncoded
    @POST("/checkRecaptcha")
    Observable<RecaptchaResponse> verifyRecaptcha(@Field("recaptcha_response") String recaptchaString);
}
