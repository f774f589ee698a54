package com.gartabex.android.interfaces;

/**
 * Host of the media menu, given what the user picked to send.
 */
public interface MultiMediaMenuInterface {

    boolean isSmsCompose();

    void onOptionMenuSelected();

    void onStickerMenuSelected();

    void onVoiceNotesMenuSelected();

    void onPictureSelected(String path);

    void onVideoSelected(String path, String mimeType, String cookie);

    void onGifSelected(String url);

    void onStickerSelected(String url, String stickerGroupPackId, String stickerName);

    void onVoiceNoteRecorder(String path);
}
