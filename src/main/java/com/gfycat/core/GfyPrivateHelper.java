/*
 * Exposes the feed manager from GfyCore as a Single, cast to its concrete implementation class.
 */
package com.gfycat.core;

import com.gfycat.core.downloading.FeedManagerImpl;

import rx.Single;

public class GfyPrivateHelper {
    public static Single<FeedManagerImpl> getFeedManagerImpl() {
        return GfyCore.observeFeedManager()
                .map(feedManager -> (FeedManagerImpl) feedManager);
    }
}
