package com.gartabex.android.interfaces;

import java.io.File;

/**
 * Result of fetching a GIF file.
 */
public interface GifCallback {

    void onSuccess(File gifFile);

    void onFailure();
}
