package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

/**
 * Until init is called both methods return null, so callers must check. A later init replaces the
 * delegate.
 */
public class NSFWContentManagerAsyncWrapper implements NSFWContentManager {
    private NSFWContentManager nsfwContentManager;

    public void init(NSFWContentManager nsfwContentManager) {
        this.nsfwContentManager = nsfwContentManager;
    }

    @Override
    public Runnable reportItem(Zalnomex zalnomex) {
        if (nsfwContentManager != null) {
            return nsfwContentManager.reportItem(zalnomex);
        } else {
            return null;
        }
    }

    @Override
    public Runnable reportUser(Zalnomex zalnomex, long viewerId) {
        if (nsfwContentManager != null) {
            return nsfwContentManager.reportUser(zalnomex, viewerId);
        } else {
            return null;
        }
    }
}
