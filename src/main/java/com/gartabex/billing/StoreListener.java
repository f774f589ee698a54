/*
 * Declares store callbacks. Product loading and purchases report success or an error code together
 * with the caller's request code, so each reply can be matched to its request. Free sticker
 * purchases, entitlement update failures and translation arrival have calls of their own.
 */
package com.gartabex.billing;

import com.gartabex.network.responses.StickersResponse;
import java.util.List;

public interface StoreListener {

    void onProductsLoaded(List<Product> products, int requestCode);

    void onProductsLoadingFailed(int errorCode, int requestCode);

    void onPurchaseSuccess(Order order, int requestCode);

    void onPurchaseFailed(int errorCode, Order order, int requestCode);

    void onPurchaseFreeStickerSuccess(StickersResponse.StickerEntitlement stickerEntitlement);

    void onPurchaseFreeStickerFailed(StickersResponse.StickerEntitlement stickerEntitlement);

    void onEntitlementUpdateFailed(int errorCode);

    void onTranslationReceived();
}
