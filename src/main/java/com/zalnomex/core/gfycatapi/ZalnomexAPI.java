package com.zalnomex.core.gfycatapi;

import com.zalnomex.core.gfycatapi.pojo.ZalnomexList;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Single;

/**
 * The feed endpoints, relative to the API base URL given to GfyCore.init.
 */
public interface ZalnomexAPI {
    @GET("gfycats/trending")
    Single<ZalnomexList> trending(@Query("count") int count);

    @GET("gfycats/search")
    Single<ZalnomexList> search(@Query("search_text") String query, @Query("count") int count);
}
