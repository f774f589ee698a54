package com.gfycat.core;

import com.gfycat.core.downloading.FeedManagerImpl;
import com.gfycat.core.gfycatapi.GfycatAPI;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Single;
import rx.subjects.BehaviorSubject;

/**
 * Entry point of the GIF core. The host app calls init with the API base URL (a setting of the
 * app); until then observeFeedManager waits.
 */
public final class GfyCore {
    private static final BehaviorSubject<FeedManager> feedManager = BehaviorSubject.create();

    private GfyCore() {
    }

    public static synchronized void init(String apiBaseUrl) {
        GfycatAPI api = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(GfycatAPI.class);
        feedManager.onNext(new FeedManagerImpl(api));
    }

    public static Single<FeedManager> observeFeedManager() {
        return feedManager.first().toSingle();
    }
}
