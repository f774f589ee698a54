package com.gfycat.core.contentmanagement;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.util.List;

import rx.Single;

/**
 * Actions on items the signed-in user owns. The Runnable methods return the action to run (or null
 * when none is available); the Single methods report whether the change was made.
 */
public interface UserOwnedContentManager {
    void delete(Gfycat gfycat);

    Runnable makePrivate(Gfycat gfycat, long viewerId);

    Runnable makePublic(Gfycat gfycat, long viewerId);

    Runnable suitableForAllAges(Gfycat gfycat, long viewerId);

    Runnable markAs18Only(Gfycat gfycat, long viewerId);

    Single<Boolean> updatePublishState(Gfycat gfycat, boolean isPrivate);

    Single<Boolean> updateDescription(Gfycat gfycat, String description);

    Single<Boolean> updateTitle(Gfycat gfycat, String title);

    Single<Boolean> addTags(Gfycat gfycat, List<String> tags);
}
