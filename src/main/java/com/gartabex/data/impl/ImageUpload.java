package com.gartabex.data.impl;

/** Response body of a media upload: where the stored asset can be fetched. */
public class ImageUpload {

    private String mediaUrl;

    public String getMediaUrl() {
        return mediaUrl;
    }
}
