package com.gartabex.data;

/** A message carrying a media asset (picture, video, audio, sticker, GIF). */
public interface MultiMediaMessage extends Message {

    String getMediaUrl();

    String getSmsAsset();

    String getMimeType();

    String getAssetType();

    String getKey();
}
