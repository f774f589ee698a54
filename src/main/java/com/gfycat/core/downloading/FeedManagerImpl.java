/*
 * Turns a feed identifier into a single API page request and maps the answer to its item list; any
 * other kind of feed fails through the returned Single.
 */
package com.gfycat.core.downloading;

import com.gfycat.core.FeedIdentifier;
import com.gfycat.core.FeedManager;
import com.gfycat.core.Type;
import com.gfycat.core.gfycatapi.GfycatAPI;
import com.gfycat.core.gfycatapi.pojo.Gfycat;
import com.gfycat.core.gfycatapi.pojo.GfycatList;

import java.util.List;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Loads the trending and search feeds from the API, off the calling thread.
 */
public class FeedManagerImpl implements FeedManager {
    /**
     * Count sent with every request, so each feed asks for a single page of 50 items.
     */
    static final int PAGE_SIZE = 50;
    private final GfycatAPI api;

    public FeedManagerImpl(GfycatAPI api) {
        this.api = api;
    }

    @Override
    public Single<List<Gfycat>> getFeed(FeedIdentifier feedIdentifier) {
        Single<GfycatList> page;
        // The == check works because Type is an enum; for search, the identifier's name is used as
        // the search text.
        if (feedIdentifier.getType() == Type.trending) {
            page = api.trending(PAGE_SIZE);
        } else if (feedIdentifier.getType() == Type.search) {
            page = api.search(feedIdentifier.toName(), PAGE_SIZE);
        } else {
            // Unsupported types fail inside the Single rather than throwing, so callers see the
            // failure in their error handler.
            return Single.error(new IllegalArgumentException("Unsupported feed: " + feedIdentifier.toUniqueIdentifier()));
        }
        // A null list in the answer becomes an empty list, and subscribeOn moves the request onto
        // the io scheduler.
        return page.map(GfycatList::getGfycats).subscribeOn(Schedulers.io());
    }
}
