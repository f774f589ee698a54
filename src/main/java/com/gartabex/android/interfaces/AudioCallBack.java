package com.gartabex.android.interfaces;

/**
 * Result of fetching an audio file (voice note, voicemail).
 */
public interface AudioCallBack {

    void onSuccess(String id, String localPath);

    void onFailure();
}
