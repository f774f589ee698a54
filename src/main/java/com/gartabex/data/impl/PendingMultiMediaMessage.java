/*
 * Holds a locally chosen asset, given as a URL with its asset type and MIME type. All three are
 * fixed at construction and returned unchanged.
 */
package com.gartabex.data.impl;

import com.gartabex.multimedia.ImageLoaderService;

/** A media asset chosen for sending, before it is uploaded. */
public class PendingMultiMediaMessage {

    private final String url;
    /**
     * The asset type uses the image loader's own enum rather than a string. This is unlike the
     * string asset types on the sent message classes.
     */
    private final ImageLoaderService.MultiMediaAssetType assetType;
    private final String mimeType;

    public PendingMultiMediaMessage(String url, ImageLoaderService.MultiMediaAssetType assetType, String mimeType) {
        this.url = url;
        this.assetType = assetType;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public ImageLoaderService.MultiMediaAssetType getAssetType() {
        return assetType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
