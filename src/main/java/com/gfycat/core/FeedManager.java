package com.gfycat.core;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.util.List;

import rx.Single;

/**
 * Loads the items of a feed.
 */
public interface FeedManager {
    Single<List<Gfycat>> getFeed(FeedIdentifier feedIdentifier);
}
