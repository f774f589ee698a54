package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

/**
 * Report actions are handed back as a Runnable instead of running directly.
 */
public interface NSFWContentManager {
    Runnable reportItem(Zalnomex zalnomex);
    Runnable reportUser(Zalnomex zalnomex, long viewerId);
}
