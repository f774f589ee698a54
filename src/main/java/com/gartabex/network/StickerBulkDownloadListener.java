/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.gartabex.network;

public interface StickerBulkDownloadListener {
    void onStickerLoaded();
}
