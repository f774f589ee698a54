/*
 * Builds the Retrofit service for the reCAPTCHA check and wraps its call so the request runs on
 * RxJava's io scheduler; callers pick the thread they observe on. Each call to verifyRecaptcha
 * asks RetrofitClient for a client and creates a fresh service proxy.
 */
package com.gartabex.android.firebase;

import com.gartabex.android.network.RetrofitClient;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;

public class FirebaseFunctionsUtil {

    private FirebaseFunctionsUtil() { }

    public static FirebaseFunctionsService getFirebaseFunctionsService() {
        Retrofit retrofitClient = RetrofitClient.getClient("https://recaptcha-functions.example/");

        return retrofitClient.create(FirebaseFunctionsService.class);
    }

    public static Observable<RecaptchaResponse> verifyRecaptcha(String recaptchaResponse) {
        return getFirebaseFunctionsService().
                verifyRecaptcha(recaptchaResponse).
                subscribeOn(Schedulers.io());
    }
}
