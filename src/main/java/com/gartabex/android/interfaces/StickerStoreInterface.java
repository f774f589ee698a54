/*
 * Callbacks a sticker store list sends its host: translations arrived, a pack button was tapped
 * (with its progress bar and button), reordering began or ended, or a pack flag changed.
 */
package com.gartabex.android.interfaces;

import android.widget.Button;
import android.widget.ProgressBar;

import com.gartabex.network.responses.StickersResponse;

/**
 * Host of the sticker store lists.
 */
public interface StickerStoreInterface {

    void onTranslationReceived();

    void onStickerButtonClicked(StickersResponse.StickerEntitlement stickerEntitlement, ProgressBar progressBar,
                                Button button);

    void onListReOrderInitiated(int position);

    void onListReorderComplete();

    void onStickerPackBooleanStatusChange();
}
