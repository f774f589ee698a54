package com.gartabex.android.interfaces;

import java.io.File;

/**
 * Result of fetching a video and its poster image.
 */
public interface VideoCallback {

    void onSuccess(File videoFile, File thumbnail);

    void onFailure();
}
