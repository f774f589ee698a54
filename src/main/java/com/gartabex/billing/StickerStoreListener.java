/*
 * Declares a single callback that receives a loaded sticker entitlement.
 */
package com.gartabex.billing;

import com.gartabex.network.responses.StickersResponse;

public interface StickerStoreListener {

    void onStickerLoaded(StickersResponse.StickersEntitlement stickersEntitlement);
}
