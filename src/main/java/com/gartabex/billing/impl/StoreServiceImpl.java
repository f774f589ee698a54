/*
 * Connects UI listeners, the backend network service and a platform store wrapper for in-app
 * purchases. Product lists are fetched from the backend on the executor, or served from memory if
 * they were loaded less than two hours ago. A remote config switch decides whether consumables are
 * kept, and the store inventory is then queried so its callback can copy store titles and prices
 * onto the products. A store purchase is registered with the backend and parked in purchaseMap
 * until the user refetch reports back; orders that fail to register go into failedRegistrationMap,
 * which is saved per user and retried after each product fetch. Listener notifications are posted
 * through the UI handler, and entitlement translations are cached in a map saved as JSON per
 * persona.
 */
package com.gartabex.billing.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.i18n.CountryCode;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.Inventory;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.SkuDetails;
import com.gartabex.billing.StoreListener;
import com.gartabex.billing.StoreService;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.Balance;
import com.gartabex.data.Entitlement;
import com.gartabex.data.EntitlementTranslation;
import com.gartabex.data.User;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.network.NetworkService;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.ProductTranslationResponse;
import com.gartabex.network.responses.RegisterCreditSwapResponse;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementTranslationUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import com.gartabex.util.Util;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the communication between the backend/store and the UI components via listeners.
 */
@SuppressWarnings("unused") public class StoreServiceImpl
        implements StoreService, UserListener, AuthenticationListener, StoreServiceWrapper.StoreServiceWrapperListener,
        Destroyable {

    private static final String TAG = StoreServiceImpl.class.getName();
    private NPAnalyticsManager npAnalyticsManager;
    private UserService userService;
    private NetworkService networkService;
    private StoreServiceWrapper storeServiceWrapper;
    private StorageWrapper storageWrapper;
    private ExecutorService executorService;
    private UIHandler uiHandler;
    private DeviceConfiguration deviceConfigurationService;
    private FirebaseConfigService firebaseConfigService;
    /**
     * Holds the registered UI listeners and also serves as the monitor for every notification loop
     * in this class, so adding or removing a listener waits until any loop that is posting
     * callbacks has finished.
     */
    private final List<StoreListener> storeListeners;
    /**
     * The in-memory product catalogue. It is replaced outright when consumables are enabled and
     * appended to otherwise, and destroy sets it to null. Lookups walk it under productLock.
     */
    private List<Product> products;
    /**
     * Freshness window for the cached catalogue: 2 * 60 * 60000 = 7,200,000 ms. A catalogue
     * stamped 5,400,000 ms ago is served from memory; one stamped 7,200,000 ms or more ago is
     * fetched again.
     */
    private static final long TWO_HOURS = 2 * 60 * 60000;
    /**
     * Maps a SKU id to its translations, one entry per locale. It is built on first use from
     * stored JSON and written back as JSON after new translations arrive.
     */
    private ConcurrentHashMap<String, ArrayList<EntitlementTranslation>> entitlementsTranslations;
    private final Object productLock = new Object();
    /**
     * Orders that registered with the backend, keyed by developer payload, kept until
     * onFetchUserCompleted receives the same payload. A second order with the same payload
     * replaces the first.
     */
    private final Map<String, Order> purchaseMap = new HashMap<String, Order>();

    /**
     * Order id to order, for purchases the backend refused or could not match. At login it is
     * replaced by the user's saved map, and putIfAbsent keeps the first copy when the same order
     * fails again.
     */
    private ConcurrentHashMap<String, Order> failedRegistrationMap = new ConcurrentHashMap<String, Order>();
    /**
     * Guards the login-time replacement of failedRegistrationMap and the add-then-save step after
     * a failed registration, so the saved copy matches the map it was taken from.
     */
    private final Object failedRegistrationLock = new Object();
    /**
     * Single-thread executor, so retry batches for failed registrations run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService failedPurchaseExecutor = Executors.newSingleThreadExecutor();

    /**
     * Request code the wrapper receives when an owned consumable is consumed after an inventory
     * query.
     */
    private static final int REQUEST_CODE_CONSUME = 200;
    /**
     * Passed to listeners for orders registered by the retry loop, as opposed to the request code
     * of the original purchase.
     */
    private static final int REQUEST_CODE_REGISTER = 201;
    /**
     * Request code for the inventory query scheduled after each product fetch; it comes back in
     * onQueryInventorySuccess and is then used to report the products.
     */
    private static final int REQUEST_CODE_REFRESH_INVENTORY = 202;

     /**
      * Layout of the receipts built locally for free purchases. For example, ("abc", 1000, 0,
      * "p1", "42") becomes "tID-abc;pD-1000;eD-0;sID-p1;mID-42".
      */
     private static final String RECEIPT_STRING_TEMPLATE =
            "tID-%s;pD-%d;eD-%d;sID-%s;mID-%s";

    private AtomicBoolean alreadyRunning = new AtomicBoolean(false);

    /**
     * Stores the collaborators and registers this instance with the store wrapper, so that
     * initialization, purchase and inventory callbacks from the wrapper arrive at the listener
     * methods further down.
     */
    public StoreServiceImpl(NPAnalyticsManager npAnalyticsManager, UserService userService,
            NetworkService networkService, StoreServiceWrapper storeServiceWrapper, StorageWrapper storageWrapper,
            ExecutorService executorService, UIHandler uiHandler, DeviceConfiguration deviceConfigurationService, final FirebaseConfigService firebaseConfigService) {
        super();
        this.npAnalyticsManager = npAnalyticsManager;
        this.userService = userService;
        this.networkService = networkService;
        this.storeServiceWrapper = storeServiceWrapper;
        this.storageWrapper = storageWrapper;
        this.executorService = executorService;
        this.uiHandler = uiHandler;
        this.deviceConfigurationService = deviceConfigurationService;
        this.firebaseConfigService = firebaseConfigService;
        storeListeners = new ArrayList<StoreListener>();
        products = new ArrayList<Product>();
        storeServiceWrapper.addStoreServiceWrapperListener(this);
        // Reads the stored translations only when there is a logged-in user who has a current
        // persona, because the storage lookup is keyed by persona.
        if(userService.getLoggedInUser() != null && userService.getLoggedInUser().getCurrentPersona() != null){
            storageWrapper.getEntitlementTranslations(userService.getLoggedInUser().getCurrentPersona());
        }
    }

    /**
     * A null or empty input produces an empty map, which is how getTranslationForSku clears the
     * cache. Otherwise Gson parses a JSON object of SKU id to translation list, and the result is
     * copied into a ConcurrentHashMap.
     */
    private void createEntitlementsTranslationsMap(String translatesFromDb) {
        if(translatesFromDb == null ||translatesFromDb.length() <= 0) {
            entitlementsTranslations = new ConcurrentHashMap<String, ArrayList<EntitlementTranslation>>();
            return;
        }
        Type type = new TypeToken<Map<String, ArrayList<EntitlementTranslation>>>() {
        }.getType();
        Gson gson = new Gson();
        Map<String, ArrayList<EntitlementTranslation>> translatesMap = gson.fromJson(translatesFromDb, type);
        entitlementsTranslations = new ConcurrentHashMap<String, ArrayList<EntitlementTranslation>>(translatesMap);
    }

    /**
     * The contains check keeps a listener from being registered twice, so each listener receives
     * one callback per event.
     */
    @Override public void addStoreListener(StoreListener listener) {
        synchronized (storeListeners) {
            if (!storeListeners.contains(listener)) {
                storeListeners.add(listener);
            }
        }
    }

    @Override public void removeStoreListener(StoreListener listener) {
        synchronized (storeListeners) {
            storeListeners.remove(listener);
        }
    }

    /**
     * Runs the wrapper cleanup on the executor rather than the calling thread. Compare destroy,
     * which runs it synchronously.
     */
    @Override public void cleanUp() {
        executorService.execute(new Runnable() {
            @Override public void run() {
                storeServiceWrapper.cleanUp();
            }
        });
    }

    /**
     * Returns cached products when all three conditions hold: the list is non-empty, the stored
     * load timestamp is non-zero, and the timestamp is younger than TWO_HOURS. Otherwise it
     * schedules getProductsSync on the executor. Both outcomes reach listeners through
     * onProductsLoaded or onProductsLoadingFailed carrying the caller's requestCode.
     */
    @Override
    public void getProducts(final String platform, final CountryCode country, final String language,
            final int buildVersion, final int requestCode, final String appName) {
        synchronized (productLock) {
            long lastTimeStamp = storageWrapper.getProductLoadedTimestamp();
            Logger.debug(TAG, "products timestamp " + lastTimeStamp);
            Logger.debug(TAG, "System.currentTimeMillis() - lastTimeStamp " + (System.currentTimeMillis() - lastTimeStamp));
            Logger.debug(TAG, "System.currentTimeMillis() - lastTimeStamp < TWO_HOURS " + ((System.currentTimeMillis() - lastTimeStamp < TWO_HOURS)));
            if (products != null && !products.isEmpty() &&
                    lastTimeStamp != 0 &&
                    System.currentTimeMillis() - lastTimeStamp < TWO_HOURS) {
                // Reports a copy, so listeners iterating the list are unaffected if the catalogue
                // is later replaced or extended.
                List<Product> retProductList = new ArrayList<>();
                retProductList.addAll(products);
                reportProductsLoaded(retProductList, requestCode);
            } else {
                executorService.execute(new Runnable() {
                    @Override public void run() {
                        getProductsSync(platform, country, language, buildVersion, requestCode, appName);
                    }
                });
            }
        }
    }

    /**
     * Blocking fetch that runs on the thread calling it. If the network service, platform, country
     * or language is null, nothing is requested and listeners get onProductsLoadingFailed(1001).
     * An authorization error logs the user out and returns without notifying anyone. On success it
     * updates products, schedules an inventory query and retries failed registrations.
     */
    public void getProductsSync(String platform, CountryCode country, String language,
            int buildVersion, int requestCode, String appName) {
        Product[] assembled = null;
        if (networkService != null && platform != null && country != null && language != null) {
            try {
                assembled = networkService.getProductList(platform, country, language, buildVersion, appName);
            } catch (GartabexAuthorizationException e) {

                Logger.debug(TAG, e.toString());
                if (userService != null) {
                    userService.logout();
                }
                return;
            }
        }
        if (assembled == null) {
            synchronized (storeListeners) {
                for (final StoreListener listener : storeListeners) {
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            listener.onProductsLoadingFailed(1001, requestCode);
                        }
                    });
                }
            }
            return;
        }
        synchronized (productLock) {
            // With consumables enabled, the fetched array replaces the catalogue as a list view
            // over that array.
            if(firebaseConfigService.isIapConsumablesEnabled()){
                products = Arrays.asList(assembled);
                List<Product> retProductList = Arrays.asList(assembled);
            }else{
                // With consumables disabled, null entries and consumables are skipped, and the
                // remaining products are appended to the existing catalogue rather than replacing
                // it.
                List<Product> retProductList = new ArrayList<>();
                // keep only the non-consumables
                for (Product product : assembled) {
                    if (product != null && product.getProductType() != Product.ProductType.CONSUMABLE) {
                        products.add(product);
                        retProductList.add(product);
                    }
                }
            }
        }
        // Collects each distinct, non-empty external product id under productLock and asks the
        // store for their details. The answer arrives in onQueryInventorySuccess with
        // REQUEST_CODE_REFRESH_INVENTORY.
        if (executorService != null && products != null) {
            executorService.execute(new Runnable() {
                @Override public void run() {
                    List<String> skuIds = new ArrayList<String>();
                    synchronized (productLock) {
                        if (products != null) {
                            for (Product product : products) {
                                if (!Util.isEmpty(product.getExternalProductId()) && !skuIds
                                        .contains(product.getExternalProductId())) {
                                    skuIds.add(product.getExternalProductId());
                                }
                            }
                        }
                    }
                    if (storeServiceWrapper != null) {
                        storeServiceWrapper.queryInventory(skuIds, REQUEST_CODE_REFRESH_INVENTORY);
                    }
                }
            });
        }
        // Retries saved failed registrations only after the catalogue is set, because
        // registerPurchase needs a product whose external id matches the order's SKU. Each order
        // that now registers is removed and then reported as a success with REQUEST_CODE_REGISTER.
        // Removing entries while iterating a ConcurrentHashMap view does not throw.
        failedPurchaseExecutor.execute(new Runnable() {
            @Override public void run() {
                synchronized (failedRegistrationMap) {
                    for (Object item : failedRegistrationMap.values()) {
                        if (item instanceof Order) {
                            Order purchase = (Order) item;
                            if (purchase != null) {
                                if(registerPurchase(purchase))  {
                                    failedRegistrationMap.remove(purchase.getOrderId());
                                    handlePurchaseRegistration(purchase, REQUEST_CODE_REGISTER);
                                }
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * Posts one UI-thread callback per listener. All listeners receive the same list instance.
     */
    private void reportProductsLoaded(final List<Product> products, final int requestCode) {
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                this.uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onProductsLoaded(products, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Resolves the logged-in user on the executor and hands the user id, product and result
     * handler to the wrapper. With no logged-in user, nothing happens and no listener is told.
     */
    @Override
    public <ResultHandler> void makeConsumablePurchase(
            final ResultHandler resultHandler, final Product productToOrder, final int requestCode) {
        executorService.execute(new Runnable() {
            @Override public void run() {
                User user = userService.getLoggedInUser();
                if (user != null) {
                    storeServiceWrapper.makePurchase(resultHandler, productToOrder, user.getUserId(), requestCode);
                }
            }
        });
    }

    /**
     * Same flow as makeConsumablePurchase, but through the wrapper's subscription purchase call.
     */
    @Override
    public <ResultHandler> void makeSubscriptionPurchase(final ResultHandler resultHandler,
            final Product productToOrder, final int requestCode) {
        executorService.execute(new Runnable() {
            @Override public void run() {
                User user = userService.getLoggedInUser();
                Logger.debug(TAG, "loggedInUser " + user);
                if (user != null) {
                    storeServiceWrapper.makeSubscriptionPurchase(resultHandler, productToOrder, user.getUserId(),
                            requestCode);
                }
            }
        });
    }

    /**
     * Forwards the activity result to the wrapper on the executor. Purchase outcomes come back
     * through onPurchaseSuccess or onPurchaseFailed.
     */
    @Override
    public <Data> void handleResult(final int requestCode, final int responseCode, final Data data) {
        executorService.execute(new Runnable() {
            @Override public void run() {
                storeServiceWrapper.handleResult(requestCode, responseCode, data);
            }
        });

    }

    /**
     * Linear search on productId that returns the first match. It returns null for an empty id or
     * when nothing matches.
     */
    @Override
    public Product getProduct(String productId) {
        Product product = null;
        if (Util.isEmpty(productId)) {
            return product;
        }
        synchronized (productLock) {
            for (Product temp : products) {
                if (productId.equals(temp.getProductId())) {
                    product = temp;
                    break;
                }
            }
        }
        return product;
    }

    /**
     * A product is added once even if several of its features match, because of the break. A null
     * type returns an empty list.
     */
    @Override
    public List<Product> getProductsByBalanceType(Balance.BalanceType type) {
        ArrayList<Product> filteredList = new ArrayList<Product>();
        if (type != null) {
            synchronized (productLock) {
                for (Product product : products) {
                    if (product.getProductFeatures() != null) {
                        for (ProductImpl.ProductFeature feature : product.getProductFeatures()) {
                            if (feature != null && type.equals(feature.getBalanceType())) {
                                filteredList.add(product);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return filteredList;
    }

    /**
     * With an empty catalogue, it first runs a blocking fetch with request code 100 on the
     * executor, then resolves the product on the UI thread. The listener receives null if the
     * fetch failed or no entitlement code matches. Matching uses productCode alone.
     */
    @Override public void getPromoProduct(final String productType, final String productCode, final String platform,
            final CountryCode country, final String language,
            final int buildVersion, final String appName, final PromoProductListner promoProductListner) {
        if(products.isEmpty()) {
            executorService.execute(new Runnable() {
                @Override public void run() {
                    getProductsSync(platform, country, language, buildVersion, 100, appName);
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            promoProductListner.onProductFound(getPromoProduct(productType, productCode));
                        }
                    });
                }
            });
        } else {
            uiHandler.runOnUiThread(new Runnable() {
                @Override public void run() {
                    promoProductListner.onProductFound(getPromoProduct(productType, productCode));
                }
            });
        }
    }

    /**
     * Compares productCode to each entitlement code of each product, ignoring case, and returns
     * the first product in catalogue order. For example, with A holding code "X" and B holding
     * "x", the code "X" returns A.
     */
    @Override
    public Product getPromoProduct(String productType, String productCode) {
        Product result = null;
        List<Product> promoProductsResultList = new ArrayList<Product>();
        Logger.debug(TAG, "getPromoProduct entitlementMissingCode " + productCode);
        synchronized (productLock) {
            for (Product product : products) {
                ProductImpl.ProductEntitlement[] entitlements = product.getProductEntitlements();
                for (ProductImpl.ProductEntitlement productEntitlement : entitlements) {
                    Logger.debug(TAG, "getPromoProduct productEntitlement.getCode() " + productEntitlement.getCode());
                    if (productEntitlement.getCode().equalsIgnoreCase(productCode)) {
                        promoProductsResultList.add(product);
                    }
                }
            }

            if (!promoProductsResultList.isEmpty()) {
                result = promoProductsResultList.get(0);
            }
        }
        return result;
    }

    /**
     * Does nothing if the executor is shut down. A 201 Created response logs a success event,
     * refreshes the user synchronously so balances are current, and then notifies listeners with
     * request code 1337. Any other status, a null response or an authorization error (which leaves
     * the response null) logs a failure event and reports code 1009.
     */
    @Override
    public void makeCreditSwapPurchase(final String platformSwapCredit, final String swapSku, final
    String userId, final String price) {

        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override public void run() {

                    RegisterCreditSwapResponse response = null;
                    try {
                        response = networkService.registerCreditSwapPurchase(platformSwapCredit, swapSku, userId);
                    } catch (GartabexAuthorizationException e) {
                        Logger.error(TAG, e);
                    }
                    final HashMap<String, String> swapInfo = new HashMap<String, String>();
                    swapInfo.put("skuid", swapSku);
                    swapInfo.put("screenname", "CreditSwap");
                    swapInfo.put("price", price);
                    if (response != null) {
                        if (response.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                            if(npAnalyticsManager != null){
                                npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("creditSwapSuccess", swapInfo);
                            }

                            userService.fetchUserSync(null);
                            synchronized (storeListeners) {
                                for (final StoreListener listener : storeListeners) {
                                    uiHandler.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            listener.onPurchaseSuccess(null, 1337);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(npAnalyticsManager != null){
                                npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("creditSwapFailed", swapInfo);
                            }
                            onPurchaseFailed(1009, null, 1337);
                        }

                    } else {
                        if(npAnalyticsManager != null){
                            npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("creditSwapFailed", swapInfo);
                        }
                        onPurchaseFailed(1009, null, 1337);
                    }
                }

            });
        }
    }

    @Override
    public boolean isBusy() {
        return this.storeServiceWrapper.isBusy();
    }

    /**
     * Starts the store wrapper. Success is handled by onServiceInitializationSuccess, which loads
     * products.
     */
    @Override
    public void init() {
        if (this.storeServiceWrapper != null) {
            this.storeServiceWrapper.initializeService();
        }
    }

    @Override
    public void release() {
        if (this.storeServiceWrapper != null) {
            this.storeServiceWrapper.release();
        }
    }

    /**
     * Grants a sticker by finding the product whose entitlement code equals the sticker's code and
     * registering a locally built receipt for it. Listeners get onPurchaseFreeStickerSuccess or
     * onPurchaseFreeStickerFailed with the same sticker entitlement. An authorization error logs
     * the user out and reports a failure.
     */
    @Override
    public void makeStickerPurchase(final StickersResponse.StickerEntitlement stickerEntitlement) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override public void run() {
                    Product item = getPromoProduct("", stickerEntitlement.getCode());
                    if(item == null) {
                        onFreeProductPurchaseFailed(stickerEntitlement);
                        return;
                    }
                    // Create a dummy receipt string
                    String purchasedReceiptString;
                    // The receipt uses a random UUID as transaction id, the current time as
                    // purchase date, 0 as expiration, the product id and the logged-in user id.
                    purchasedReceiptString = createReceiptString(
                            UUID.randomUUID().toString(),
                            System.currentTimeMillis(),
                            0L,
                            item.getProductId(),
                            userService.getLoggedInUser().getUserId());

                    if (Util.isEmpty(purchasedReceiptString)) {
                        Logger.debug(TAG, "Failed to create the receipt string with the following data(transactionId, purchase date, expiration date, skuId, userId): " + purchasedReceiptString);
                        onFreeProductPurchaseFailed(stickerEntitlement);
                        return;
                    }

                    try {
                        // The backend registration call receives the receipt string in two
                        // argument positions and uses the product's external id as SKU.
                        boolean isRegisterSuccessful = networkService.registerPurchase(
                                "gartabex_mobile",
                                userService.getLoggedInUser().getUserId(),
                                purchasedReceiptString,
                                "",
                                item.getExternalProductId(),
                                purchasedReceiptString
                        );


                        if (isRegisterSuccessful) {
                            onFreeProductPurchaseSuccess(stickerEntitlement);
                            // Logs the grant to analytics as a zero-price, non-recurring,
                            // non-consumable purchase. The transaction id is the user id followed
                            // by the current milliseconds.
                            HashMap<String,String> skuInfo = new HashMap<String, String>();
                            HashMap<String,String> logEvent = new HashMap<String, String>();
                            logEvent.put("skuID", stickerEntitlement.getId() );
                            logEvent.put("price", String.valueOf(BigDecimal.ZERO));
                            logEvent.put("productCurrency", userService.getLoggedInUser().getCurrencyType());
                            logEvent.put("productName", stickerEntitlement.getStickerAsset().getStickerInformation().getPackId());
                            logEvent.put("productType", "NONCONSUMABLE");
                            logEvent.put("recurring", String.valueOf(false));
                            logEvent.put("transactionID", userService.getLoggedInUser().getUserId() + String.valueOf(System.currentTimeMillis()));
                            logEvent.put("screenname","Purchase");
                            if(npAnalyticsManager != null){
                                npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("skuPurchaseSuccess", logEvent);
                            }
                        } else {
                            onFreeProductPurchaseFailed(stickerEntitlement);
                        }
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        userService.logout();
                        onFreeProductPurchaseFailed(stickerEntitlement);
                    }

                }
            });
        }
    }

    /**
     * Same flow as makeStickerPurchase, for a catalogue product. A null item, a refused
     * registration or an authorization error reports onPurchaseFreeStickerFailed(null), and
     * analytics uses the product's external id and name.
     */
    @Override
    public void makeFreeProductPurchase(final Product item) {

        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override public void run() {
                    if(item == null) {
                        onFreeProductPurchaseFailed(null);
                        return;
                    }
                    // Create a dummy receipt string
                    String purchasedReceiptString;
                    purchasedReceiptString = createReceiptString(
                            UUID.randomUUID().toString(),
                            System.currentTimeMillis(),
                            0L,
                            item.getProductId(),
                            userService.getLoggedInUser().getUserId());

                    if (Util.isEmpty(purchasedReceiptString)) {
                        Logger.debug(TAG, "Failed to create the receipt string with the following data(transactionId, purchase date, expiration date, skuId, userId): " + purchasedReceiptString);
                        onFreeProductPurchaseFailed(null);
                        return;
                    }

                    try {
                        boolean isRegisterSuccessful = networkService.registerPurchase(
                                "gartabex_mobile",
                                userService.getLoggedInUser().getUserId(),
                                purchasedReceiptString,
                                "",
                                item.getExternalProductId(),
                                purchasedReceiptString
                        );

                        if (isRegisterSuccessful) {
                            onFreeProductPurchaseSuccess(null);
                            HashMap<String,String> skuInfo = new HashMap<String, String>();
                            HashMap<String,String> logEvent = new HashMap<String, String>();
                            logEvent.put("skuID", item.getExternalProductId() );
                            logEvent.put("price", String.valueOf(BigDecimal.ZERO));
                            logEvent.put("productCurrency", userService.getLoggedInUser().getCurrencyType());
                            logEvent.put("productName", item.getName());
                            logEvent.put("productType", "NONCONSUMABLE");
                            logEvent.put("recurring", String.valueOf(false));
                            logEvent.put("transactionID", userService.getLoggedInUser().getUserId() + String.valueOf(System.currentTimeMillis()));
                            logEvent.put("screenname","Purchase");
                            if(npAnalyticsManager != null){
                                npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("skuPurchaseSuccess", logEvent);
                            }
                        } else {
                            onFreeProductPurchaseFailed(null);
                        }
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        userService.logout();
                        onFreeProductPurchaseFailed(null);
                    }

                }
            });
        }

    }

    /**
     * After posting the success callbacks, it starts an asynchronous user fetch with a null
     * payload so the new entitlement shows up on the user.
     */
    private void onFreeProductPurchaseSuccess(final StickersResponse.StickerEntitlement stickerEntitlement) {
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFreeStickerSuccess(stickerEntitlement);
                    }
                });
            }
            userService.fetchUser(null);
        }
    }

    private void onFreeProductPurchaseFailed(final StickersResponse.StickerEntitlement stickerEntitlement) {
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFreeStickerFailed(stickerEntitlement);
                    }
                });
            }
        }
    }

    /**
     * Runs on the caller's thread and holds this instance's monitor, which it shares with
     * getTranslationForSku. It loads the cache if needed and collects each SKU that has no entry
     * or no entry for the locale. The executor then fetches those SKUs, adds the results and saves
     * the map. onTranslationReceived is posted to listeners even when nothing was missing or the
     * response was empty; an authorization error logs out and skips the callbacks.
     */
    @Override
    public synchronized void translateUserEntitlements(final List<Entitlement> entitlements, final String locale) {
        if(this.entitlementsTranslations == null){
           createEntitlementsTranslationsMap(storageWrapper
                    .getEntitlementTranslations(userService.getLoggedInUser().getCurrentPersona()));
        }

        // The list is filled before the worker runs, and the worker locks it while building the
        // request.
        final List<String> missingTranslation = Collections.synchronizedList(new ArrayList<>());
        synchronized(entitlementsTranslations){
            for(Entitlement entitlement: entitlements){
                if(!entitlementsTranslations.containsKey(entitlement.getSkuId()) || !EntitlementTranslationUtil
                        .containsTranslationForLocale(entitlementsTranslations.get(entitlement.getSkuId()), locale)){
                    missingTranslation.add(entitlement.getSkuId());
                }
            }
        }

        executorService.execute(new Runnable() {
            @Override public void run() {
                synchronized (missingTranslation) {

                    if (!missingTranslation.isEmpty()) {
                        // Joins SKUs with commas: ["a", "b", "c"] becomes "a,b,c". The count check
                        // leaves out the trailing comma after the last SKU.
                        StringBuilder missingSkus = new StringBuilder();
                        int count = 0;
                        for (String missing : missingTranslation) {
                            if (count == missingTranslation.size() - 1) {
                                missingSkus.append(missing);
                            } else {
                                missingSkus.append(missing);
                                missingSkus.append(",");
                            }

                            count++;
                        }

                        ProductTranslationResponse res;
                        try {
                            res = networkService.getProductListTranslations(missingSkus.toString(), locale);
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            userService.logout();
                            return;
                        }
                        if (res != null && res.getResponseBody() != null && res.getResponseBody().length > 0) {
                            for (ProductTranslationResponse.ProductTranslate translate : res.getResponseBody()) {
                                ArrayList<EntitlementTranslation> skuTranslation;
                                // Appends the new locale to a SKU's existing translations, or
                                // starts a new list for a SKU that has none, then stores the list
                                // back under the SKU id.
                                if (entitlementsTranslations.containsKey(translate.getSkuId())) {
                                    skuTranslation = entitlementsTranslations.get(translate.getSkuId());
                                } else {
                                    skuTranslation = new ArrayList<EntitlementTranslation>();
                                }
                                EntitlementTranslation et = new EntitlementTranslation(locale, translate.getSkuName(),
                                        translate.getSkuDescription());
                                skuTranslation.add(et);
                                entitlementsTranslations.put(translate.getSkuId(), skuTranslation);
                            }
                            // Saves the whole map as JSON under the current persona. If the map
                            // changes during serialization, the ConcurrentModificationException is
                            // logged and that save is skipped.
                            synchronized (entitlementsTranslations) {
                                try {
                                    storageWrapper.saveEntitlementTranslations(
                                            userService.getLoggedInUser().getCurrentPersona(),
                                            new Gson().toJson(entitlementsTranslations));
                                } catch (ConcurrentModificationException e) {
                                    Logger.debug(TAG, e.toString());
                                }

                            }
                        }
                    }
                    synchronized (storeListeners) {
                        for (final StoreListener listener : storeListeners) {
                            uiHandler.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    listener.onTranslationReceived();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the translation whose locale matches, ignoring case, or else the first stored
     * translation. Entries are scanned in order, and a null entry or null locale seen before a
     * match clears and saves the whole cache, then returns null. For example, [en, fr] with "FR"
     * gives fr, with "de" gives en, and [en, null] with "en" returns en without clearing.
     */
    @Override
    public synchronized EntitlementTranslation getTranslationForSku(Entitlement entitlement, String locale) {
        String sku = entitlement.getSkuId();
        if (entitlementsTranslations!=null && entitlementsTranslations.containsKey(sku)) {
            ArrayList<EntitlementTranslation> translations = entitlementsTranslations.get(sku);
            for (EntitlementTranslation translation : translations) {
                if (translation == null || translation.getLocale() == null) {
                    createEntitlementsTranslationsMap("");
                    storageWrapper.saveEntitlementTranslations(userService.getLoggedInUser().getCurrentPersona(),
                            new Gson().toJson(entitlementsTranslations));
                    return null;
                } else if (translation.getLocale().equalsIgnoreCase(locale)) {
                    return translation;
                }
            }
            if (!translations.isEmpty() && translations.get(0) != null) {
                return translations.get(0);
            }
        }
        return null;
    }

    /**
     * On the executor and under failedRegistrationLock, it replaces the failed-registration map
     * with the one saved for this user, read using the wrapper's map type. Until this runs,
     * retries see whatever map was in place before.
     */
    @Override
    public void onLoginSuccess(final User user, boolean mobilePlatform, boolean forceInvalidateCache) {
        executorService.execute(new Runnable() {
            @Override public void run() {
                synchronized (failedRegistrationLock) {
                    if(storageWrapper!=null&&storeServiceWrapper!=null) {
                        failedRegistrationMap = storageWrapper.getSavedFailedPurchaseRegistrations(user,
                                storeServiceWrapper.getMapType());
                    }
                }

            }
        });
    }

    @Override public void onLoginFailed(int errorCode, int loginOrigin) {

    }

    @Override public void onRegistrationSuccess() {

    }

    @Override public void onRegistrationFailed(int errorCode, int loginOrigin) {

    }

    @Override public void onLoggedOut(User user, int reason) {

    }

    /**
     * Completes the handshake begun in handlePurchaseRegistration by dropping the order stored
     * under this payload. A payload with no stored order is logged and ignored.
     */
    @Override public void onFetchUserCompleted(String payload) {
        Order purchase;
        synchronized (purchaseMap) {
            purchase = purchaseMap.remove(payload);
        }
        if (purchase == null) {
            Logger.debug(TAG, "onFetchUserCompleted(): purchase == null, had no matching purchase stored");
            return;
        }
    }

    /**
     * Tells listeners the entitlement refresh failed, with code 1011.
     */
    @Override public void onFetchUserFailed(String payload) {
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onEntitlementUpdateFailed(1011);
                    }
                });
            }
        }
    }

    @Override public void onUserDeviceUpdateComplete() {

    }

    @Override public void onUserDeviceUpdateFailed(int errorCode) {

    }

    @Override public void onUserBalanceUpdated() {

    }

    @Override public void onErrorDeletingMatchable() {

    }

    @Override public void onMatchableDeleted() {

    }

    @Override public void onAvatarUploadSuccess(Object payload) {

    }

    @Override public void onAvatarUploadFailed(int errorCode, Object payload) {

    }

    @Override public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledgerBalances) {

    }

    @Override public void onDeviceDeregistered() {

    }

    /**
     * Loads products once the store is ready: platform "ANDROID", the stored or user country, the
     * default locale string (for example "en_US"), the app version code and request code 101.
     */
    @Override public void onServiceInitializationSuccess(String appName) {
        this.getProducts("ANDROID", Util.getCountryCode(storageWrapper, userService), Locale.getDefault().toString(),
                deviceConfigurationService.getVersionCode(), 101, appName);
    }

    /**
     * Reports initialization failure to listeners as a purchase failure carrying the wrapper's
     * error code and request code 1337.
     */
    @Override public void onServiceInitializationFailed(final int errorCode) {
        Logger.debug(TAG, "onServiceInitializationFailed(" + errorCode + "): not able to start StoreServiceImpl, "
                + "purchasing will not work.");
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onPurchaseFailed(errorCode, null, 1337);
                    }
                });
            }
        }
    }

    /**
     * Registers the store order with the backend on the executor. On success the order moves on to
     * handlePurchaseRegistration. On failure it is kept under its order id, saved for the
     * logged-in user so a retry survives restarts, and listeners get code 1009 with the order.
     */
    @Override
    public void onPurchaseSuccess(final Order purchase, final int requestCode) {

        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override public void run() {

                    if (registerPurchase(purchase)) {
                        handlePurchaseRegistration(purchase, requestCode);
                    } else {
                        synchronized (failedRegistrationLock) {
                            failedRegistrationMap.putIfAbsent(purchase.getOrderId(), purchase);
                            User user = userService.getLoggedInUser();
                            if (user != null) {
                                storageWrapper.saveFailedPurchaseRegistrationsForUser(user, failedRegistrationMap);
                            }
                        }
                        //purchase can't be registered, exit and report to UI
                        synchronized (storeListeners) {
                            for (final StoreListener listener : storeListeners) {
                                uiHandler.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        listener.onPurchaseFailed(1009, purchase,
                                                requestCode);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the order under its developer payload before calling fetchUser with that payload, so
     * onFetchUserCompleted can always find the order. If the fetch were started first, a fast
     * completion could arrive before the entry exists.
     */
    private void handlePurchaseRegistration(final Order purchase, final int requestCode) {

        //purchase has been registered, report to UI, and prep entitlement update
        String purchasePayload = purchase.getDeveloperPayload();
        synchronized (purchaseMap) {
            purchaseMap.put(purchasePayload, purchase);
        }

        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onPurchaseSuccess(purchase, requestCode);
                    }
                });
            }
        }
        userService.fetchUser(purchasePayload);
    }

    /**
     * Forwards the wrapper's failure code, order and request code unchanged to every listener.
     */
    @Override public void onPurchaseFailed(final int code, final Order purchase, final int requestCode) {
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onPurchaseFailed(code, purchase, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Copies the store title, description, formatted price and price in micros onto each product
     * whose external id the inventory knows, then reports the catalogue. Owned consumables are
     * consumed on the executor with REQUEST_CODE_CONSUME. Owned subscriptions the user lacks are
     * registered in the background without listener callbacks; with no logged-in user,
     * subscriptions are skipped.
     */
    @Override public void onQueryInventorySuccess(final Inventory inventory, final int requestCode) {
        synchronized (productLock) {
            for (Product product : products) {
                SkuDetails skuDetails = inventory.getSkuDetails(product.getExternalProductId());
                if (skuDetails != null) {
                    Logger.debug(TAG, "" + "skuDetails " + skuDetails);
                    product.setName(skuDetails.getTitle());
                    product.setDescription(skuDetails.getDescription());
                    product.setPrice(skuDetails.getPrice());
                    product.setPriceMicros(skuDetails.getPriceAmountMicros());
                }
            }
        }

        reportProductsLoaded(products, requestCode);

        List<String> skuConsumables = inventory.getAllOwnedSkus(Inventory.ItemType.CONSUMABLE.getValue());
        List<String> skuSubscriptions = inventory.getAllOwnedSkus(Inventory.ItemType.SUBSCRIPTION.getValue());

        if (skuConsumables != null && !skuConsumables.isEmpty()) {
            for (String sku : skuConsumables) {
                final Order ownedPurchase = inventory.getPurchase(sku);
                if (ownedPurchase != null) {
                    executorService.execute(new Runnable() {
                        @Override public void run() {
                            storeServiceWrapper.consumePurchase(ownedPurchase, REQUEST_CODE_CONSUME);
                        }
                    });
                }
            }
        }

        if (skuSubscriptions != null && !skuSubscriptions.isEmpty()) {
            User user = userService.getLoggedInUser();
            if (user == null) {
                return;
            }
            for (String sku : skuSubscriptions) {
                final Order ownedSubscription = inventory.getPurchase(sku);

                //check first to see if we've registered this purchase already to avoid the registration call
                if (!user.hasProduct(sku)) {
                    //register this purchase with our server
                    executorService.execute(new Runnable() {
                        @Override public void run() {
                            registerPurchase(ownedSubscription);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reports the inventory failure to listeners as a purchase failure with no order, keeping the
     * wrapper's code and request code.
     */
    @Override public void onQueryInventoryFailed(final int code, final Inventory inventory, final int requestCode) {
        Logger.debug(TAG, "onQueryInventoryFailed(" + code + "): not able to access inventory, cannot consume "
                + "products.");
        synchronized (storeListeners) {
            for (final StoreListener listener : storeListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        listener.onPurchaseFailed(code, null, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Returns true only if the backend accepts the order. It returns false when no catalogue
     * product has the order's SKU as external id, when the original JSON receipt is empty, or
     * after an authorization error, which also logs the user out.
     */
    private boolean registerPurchase(Order purchase) {

        Product product = null;
        if (purchase != null && purchase.getSku() != null) {
            String sku = purchase.getSku();
            synchronized (productLock) {
                for (Product p : products) {
                    if (p != null && sku.equals(p.getExternalProductId())) {
                        product = p;
                        break;
                    }
                }
            }
        }

        if (product == null) {
            return false;
        }

        String receipt = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        if (Util.isEmpty(receipt)) {
            Logger.debug(TAG, "Failed to create the receipt string with the following data(transactionId, purchase "
                    + "date, expiration date, skuId, userId): " + purchase.getOrderId() + ", "
                    + purchase.getPurchaseState() + ", -1, " + purchase.getSku() + ", "
                    + purchase.getDeveloperPayload());
            return false;
        }

        String userId;

        // Picks the user id sent to the backend. An all-digit payload that differs from the
        // logged-in user id, ignoring case, is replaced by the logged-in id; any other payload is
        // sent as is. For example, payload "12345" with user "678" sends "678", while payload
        // "abc" sends "abc".
        if(purchase!=null&&purchase.getDeveloperPayload()!=null&&
            !purchase.getDeveloperPayload().equalsIgnoreCase(userService.getLoggedInUser().getUserId())&&
                RegexUtils.isDigits(purchase.getDeveloperPayload())){
            userId = userService.getLoggedInUser().getUserId();
        }else{
            userId = purchase.getDeveloperPayload();
        }

        try {
            return networkService.registerPurchase(
                    userId,
                    receipt,
                    signature,
                    purchase.getOrderId()
            );
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
        }
        return false;
    }

    /**
     * Locale.US makes the %d fields print ASCII digits whatever the device locale is, so the
     * backend receives the same receipt layout everywhere.
     */
    private String createReceiptString(String transactionId, long purchaseDate, long expirationDate, String skuId,
            String userId) {
        return String.format(Locale.US, RECEIPT_STRING_TEMPLATE, transactionId, purchaseDate, expirationDate,
                skuId, userId);
    }

    /**
     * Cleans the wrapper synchronously, drops all listeners and nulls the collaborators, clearing
     * products under productLock. No other method should be called afterwards, since most of them
     * use these fields without a null check.
     */
    @Override
    public void destroy() {
        storeServiceWrapper.cleanUp();

        synchronized (storeListeners) {
            storeListeners.clear();
        }

        userService = null;
        networkService = null;
        storeServiceWrapper = null;
        storageWrapper = null;
        executorService = null;
        uiHandler = null;

        synchronized (productLock) {
            products = null;
        }
    }
}
