package com.gartabex.data;

/** A sound-and-picture tone that can be sent during a call. */
public interface Emojitone {

    String getId();

    String getAssetUrl();

    String getAudioUrl();
}
