/*
 * Holds back calls to a UserOwnedContentManager until one is supplied through init. The delegate
 * is kept in a ReplaySubject. Delete and the update methods read it as a Single, so calls made
 * before init wait and run once the delegate arrives. The Runnable-returning methods read the
 * current value instead and return null before init. Only the first init takes effect.
 */
package com.gfycat.core.contentmanagement;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.util.List;

import rx.Single;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;

public class UserOwnedContentManagerAsyncWrapper implements UserOwnedContentManager {
    /**
     * Replays its one value to every later subscriber, so calls made after init reach the delegate
     * at once.
     */
    private ReplaySubject<UserOwnedContentManager> subject = ReplaySubject.create();

    public void init(UserOwnedContentManager userOwnedContentManager) {
        // After the first delegate the subject is completed, so any later init call changes
        // nothing.
        if (!subject.hasCompleted()) {
            subject.onNext(userOwnedContentManager);
            // Completion is required for toSingle, which emits only once the source completes
            // after exactly one value; without it every waiting call would hang.
            subject.onCompleted();
        }
    }

    @Override
    public void delete(final Gfycat gfycat) {
        // Subscribes immediately, so a delete made before init is held and performed when init
        // supplies the delegate.
        subject.toSingle().subscribe(new Action1<UserOwnedContentManager>() {
            @Override
            public void call(UserOwnedContentManager userOwnedContentManager) {
                userOwnedContentManager.delete(gfycat);
            }
        });
    }

    @Override
    public Runnable makePrivate(Gfycat gfycat, long viewerId) {
        // getValue reads the stored delegate without waiting, so a call before init returns null
        // rather than being held.
        UserOwnedContentManager userOwnedContentManager = subject.getValue();
        if (userOwnedContentManager != null) {
            return userOwnedContentManager.makePrivate(gfycat, viewerId);
        } else {
            return null;
        }
    }

    @Override
    public Runnable makePublic(Gfycat gfycat, long viewerId) {
        // As in makePrivate, this returns null before init.
        UserOwnedContentManager userOwnedContentManager = subject.getValue();
        if (userOwnedContentManager != null) {
            return userOwnedContentManager.makePublic(gfycat, viewerId);
        } else {
            return null;
        }
    }

    @Override
    public Runnable suitableForAllAges(Gfycat gfycat, long viewerId) {
        // As in makePrivate, this returns null before init.
        UserOwnedContentManager userOwnedContentManager = subject.getValue();
        if (userOwnedContentManager != null) {
            return userOwnedContentManager.suitableForAllAges(gfycat, viewerId);
        } else {
            return null;
        }
    }

    @Override
    public Runnable markAs18Only(Gfycat gfycat, long viewerId) {
        // As in makePrivate, this returns null before init.
        UserOwnedContentManager userOwnedContentManager = subject.getValue();
        if (userOwnedContentManager != null) {
            return userOwnedContentManager.markAs18Only(gfycat, viewerId);
        } else {
            return null;
        }
    }

    @Override
    public Single<Boolean> updatePublishState(final Gfycat gfycat, final boolean isPrivate) {
        // Nothing reaches the delegate until the caller subscribes; the subscription then waits
        // for init and forwards to the delegate's own Single.
        return subject.toSingle().flatMap(new Func1<UserOwnedContentManager, Single<Boolean>>() {
            @Override
            public Single<Boolean> call(UserOwnedContentManager userOwnedContentManager) {
                return userOwnedContentManager.updatePublishState(gfycat, isPrivate);
            }
        });
    }

    @Override
    public Single<Boolean> updateDescription(final Gfycat gfycat, final String description) {
        // Same deferred forwarding as updatePublishState.
        return subject.toSingle().flatMap(new Func1<UserOwnedContentManager, Single<Boolean>>() {
            @Override
            public Single<Boolean> call(UserOwnedContentManager userOwnedContentManager) {
                return userOwnedContentManager.updateDescription(gfycat, description);
            }
        });
    }

    @Override
    public Single<Boolean> updateTitle(final Gfycat gfycat, final String title) {
        // Same deferred forwarding as updatePublishState.
        return subject.toSingle().flatMap(new Func1<UserOwnedContentManager, Single<Boolean>>() {
            @Override
            public Single<Boolean> call(UserOwnedContentManager userOwnedContentManager) {
                return userOwnedContentManager.updateTitle(gfycat, title);
            }
        });
    }

    @Override
    public Single<Boolean> addTags(final Gfycat gfycat, final List<String> tags) {
        // Same deferred forwarding; the tags list is passed on as given.
        return subject.toSingle().flatMap(new Func1<UserOwnedContentManager, Single<Boolean>>() {
            @Override
            public Single<Boolean> call(UserOwnedContentManager userOwnedContentManager) {
                return userOwnedContentManager.addTags(gfycat, tags);
            }
        });
    }
}
