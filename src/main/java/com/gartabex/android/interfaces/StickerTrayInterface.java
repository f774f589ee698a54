package com.gartabex.android.interfaces;

/**
 * Host of the sticker tray pages.
 */
public interface StickerTrayInterface {

    void onStickerSelected(String url, String packId, String stickerName);

    void showBottomTab(boolean show);
}
