/*
 * Declares a destroyable sticker store. It covers a listener that is registered with an argument
 * and removed without one, a sticker fetch, and checks for downloaded packs and sticker products.
 * It also maps a remote URL and pack id to a local file, builds and processes SwyftMedia analytics
 * events, and reads and saves the per-key lists of owned sticker details.
 */
package com.gartabex.billing;

import com.gartabex.billing.impl.StickerStoreServiceImpl.SwyftMediaAnalytics;
import com.gartabex.data.Entitlement;
import com.gartabex.data.MyStickerDetails;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public interface StickerStoreService extends Destroyable {

    void registerListener(StickerStoreListener stickerStoreListener);

    void removeListener();

    void getStickers();

    boolean isStickersDownloaded(StickersResponse.StickerEntitlement stickerEntitlement);

    File getStickersLocalUrl(String remoteUrl, String packId);

    boolean isStickerProduct(Entitlement entitlement);

    boolean isStickerProduct(Product product);

    void processSwyftMediaEvent(SwyftMediaAnalytics swyftMediaAnalytics);

    /**
     * Every event field is a separate argument: latitude and longitude are doubles and all the
     * others are strings.
     */
    SwyftMediaAnalytics generateSwyftMediaEvent(String content, String brand, String event, String userId, String time, String dob, String gender, String model, String os, double lat, double lon, String itemId, String recipient, String price, String currency, String appStore);

    String getSwyftMediaToken();

    String getSwyftMediaApp();

    ConcurrentHashMap<String, ArrayList<MyStickerDetails>> getMyStickerDetailsHashmap();

    void saveStickerDetailsHashMap(ConcurrentHashMap<String, ArrayList<MyStickerDetails>> stickerDetailsHashMap);

    boolean doesUserOwnStickerPacks();
}
