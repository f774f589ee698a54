/*
 * Forwards report calls to a delegate NSFWContentManager supplied through init. Before init runs,
 * both methods return null instead of a Runnable, so callers must handle a missing Runnable.
 */
package com.gfycat.core.contentmanagement;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

public class NSFWContentManagerAsyncWrapper implements NSFWContentManager {
    /**
     * Stays null until init is called; each later init call replaces it, including with null.
     */
    private NSFWContentManager nsfwContentManager;

    public void init(NSFWContentManager nsfwContentManager) {
        this.nsfwContentManager = nsfwContentManager;
    }

    @Override
    public Runnable reportItem(Gfycat gfycat) {
        if (nsfwContentManager != null) {
            return nsfwContentManager.reportItem(gfycat);
        } else {
            return null;
        }
    }

    @Override
    public Runnable reportUser(Gfycat gfycat, long viewerId) {
        if (nsfwContentManager != null) {
            return nsfwContentManager.reportUser(gfycat, viewerId);
        } else {
            return null;
        }
    }
}
