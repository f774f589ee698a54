package com.gartabex.android.network;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the app's cloud functions. The functions run on the app's server, so the address
 * comes from the server setting (UrlHelperImpl); the caller's base URL only names the service.
 */
public class RetrofitClient {

    private RetrofitClient() { }

    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(UrlHelperImpl.serverSetting() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
