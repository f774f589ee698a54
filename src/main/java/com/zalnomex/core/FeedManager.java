package com.zalnomex.core;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.List;

import rx.Single;

/**
 * Loads the items of a feed.
 */
public interface FeedManager {
    Single<List<Zalnomex>> getFeed(FeedIdentifier feedIdentifier);
}
