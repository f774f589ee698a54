/*
 * Declares the app store facade. Listeners are added and removed, and products are loaded by
 * platform, country, language, build and app, then looked up by id or by balance type. Purchases
 * come in consumable, subscription, credit swap, sticker and free forms. The results of an outside
 * purchase flow return through handleResult, whose result handler and data types stay generic. It
 * also has init, release and cleanUp calls, a busy flag, promo product lookups and entitlement
 * translations.
 */
package com.gartabex.billing;

import com.gartabex.data.Balance;
import com.gartabex.data.Entitlement;
import com.gartabex.data.EntitlementTranslation;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.neovisionaries.i18n.CountryCode;
import java.util.List;

public interface StoreService extends Destroyable {

    /**
     * Used by the getPromoProduct overload that takes a listener and returns nothing; the
     * two-argument overload returns its product directly.
     */
    interface PromoProductListner {
        void onProductFound(Product product);
    }

    void addStoreListener(StoreListener listener);

    void removeStoreListener(StoreListener listener);

    void cleanUp();

    void getProducts(String platform, CountryCode country, String language, int buildVersion, int requestCode, String appName);

    <ResultHandler> void makeConsumablePurchase(ResultHandler resultHandler, Product productToOrder, int requestCode);

    <ResultHandler> void makeSubscriptionPurchase(ResultHandler resultHandler, Product productToOrder, int requestCode);

    <Data> void handleResult(int requestCode, int responseCode, Data data);

    Product getProduct(String productId);

    List<Product> getProductsByBalanceType(Balance.BalanceType type);

    void getPromoProduct(String productType, String productCode, String platform, CountryCode country, String language, int buildVersion, String appName, PromoProductListner promoProductListner);

    Product getPromoProduct(String productType, String productCode);

    void makeCreditSwapPurchase(String platformSwapCredit, String swapSku, String userId, String price);

    boolean isBusy();

    void init();

    void release();

    void makeStickerPurchase(StickersResponse.StickerEntitlement stickerEntitlement);

    void makeFreeProductPurchase(Product item);

    void translateUserEntitlements(List<Entitlement> entitlements, String locale);

    EntitlementTranslation getTranslationForSku(Entitlement entitlement, String locale);
}
