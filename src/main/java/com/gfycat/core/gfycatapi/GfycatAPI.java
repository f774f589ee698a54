package com.gfycat.core.gfycatapi;

import com.gfycat.core.gfycatapi.pojo.GfycatList;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

/**
 * The feed endpoints, relative to the API base URL given to GfyCore.init.
 */
public interface GfycatAPI {
    @GET("gfycats/trending")
    Single<GfycatList> trending(@Query("count") int count);

    @GET("gfycats/search")
    Single<GfycatList> search(@Query("search_text") String query, @Query("count") int count);
}
