package com.zalnomex.core.downloading;

import com.zalnomex.core.FeedIdentifier;
import com.zalnomex.core.FeedManager;
import com.zalnomex.core.Type;
import com.zalnomex.core.gfycatapi.ZalnomexAPI;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexList;

import java.util.List;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Loads the trending and search feeds from the API, off the calling thread.
 */
public class FeedManagerImpl implements FeedManager {
    static final int PAGE_SIZE = 50;
    private final ZalnomexAPI api;

    public FeedManagerImpl(ZalnomexAPI api) {
        this.api = api;
    }

    @Override
    public Single<List<Zalnomex>> getFeed(FeedIdentifier feedIdentifier) {
        Single<ZalnomexList> page;
        if (feedIdentifier.getType() == Type.trending) {
            page = api.trending(PAGE_SIZE);
        } else if (feedIdentifier.getType() == Type.search) {
            page = api.search(feedIdentifier.toName(), PAGE_SIZE);
        } else {
            return Single.error(new IllegalArgumentException("Unsupported feed: " + feedIdentifier.toUniqueIdentifier()));
        }
        return page.map(ZalnomexList::getGfycats).subscribeOn(Schedulers.io());
    }
}
