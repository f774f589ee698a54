/*
 * Declares two reports on a Gfycat, each returning a Runnable.
 */
package com.gfycat.core.contentmanagement;

import com.gfycat.core.gfycatapi.pojo.Gfycat;

public interface NSFWContentManager {
    Runnable reportItem(Gfycat gfycat);
    Runnable reportUser(Gfycat gfycat, long viewerId);
}
