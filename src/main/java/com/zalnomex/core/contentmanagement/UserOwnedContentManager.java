package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.List;

import rx.Single;

/**
 * Actions on items the signed-in user owns. The Runnable methods return the action to run (or null
 * when none is available); the Single methods report whether the change was made.
 */
public interface UserOwnedContentManager {
    void delete(Zalnomex zalnomex);

    Runnable makePrivate(Zalnomex zalnomex, long viewerId);

    Runnable makePublic(Zalnomex zalnomex, long viewerId);

    Runnable suitableForAllAges(Zalnomex zalnomex, long viewerId);

    Runnable markAs18Only(Zalnomex zalnomex, long viewerId);

    Single<Boolean> updatePublishState(Zalnomex zalnomex, boolean isPrivate);

    Single<Boolean> updateDescription(Zalnomex zalnomex, String description);

    Single<Boolean> updateTitle(Zalnomex zalnomex, String title);

    Single<Boolean> addTags(Zalnomex zalnomex, List<String> tags);
}
