/*
 * Adapts the Google Play in-app billing helper (IabHelper) to the program's StoreServiceWrapper
 * contract and turns store callbacks into events for the registered listeners. initializeService
 * builds the helper and starts its asynchronous setup. After that, makePurchase,
 * makeSubscriptionPurchase and queryInventory drive the helper, and handleResult passes a purchase
 * flow's activity result back to it. Purchase outcomes are also sent to Tapjoy, Flurry and the
 * program's analytics wrapper, and one-time purchases are consumed as soon as they succeed. Google
 * response codes are mapped to the program's own error numbers before listeners see them. release,
 * cleanUp and destroy dispose the helper and null it, so a later call can build a new one.
 */
package com.gartabex.android.store;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.gartabex.android.R;
import com.gartabex.android.store.billing.IabException;
import com.gartabex.android.store.billing.IabHelper;
import com.gartabex.android.store.billing.IabResult;
import com.gartabex.android.store.billing.Inventory;
import com.gartabex.android.store.billing.Purchase;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.util.Logger;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds at most one IabHelper at a time in iabHelper; store operations check it for null first,
 * and most failures reach callers through listener callbacks rather than exceptions.
 */
public class GooglePlayStoreServiceWrapper implements StoreServiceWrapper<Activity, Intent> {
    private static final String TAG = GooglePlayStoreServiceWrapper.class.getName();
    private Context context;
    private UIHandler uiHandler;

    /**
     * Null until initializeService or queryInventory builds a helper, and set back to null by
     * release, cleanUp and destroy; reSetupHelper disposes the old helper before replacing it.
     */
    private IabHelper iabHelper;
    /**
     * A synchronized list, so listeners can be added and removed from other threads;
     * addStoreServiceWrapperListener keeps it free of duplicates.
     */
    private final List<StoreServiceWrapperListener> listeners;
    /**
     * Developer payloads of successful purchases; within this class entries are only ever added,
     * so hasUnprocessedRequests turns true after the first success.
     */
    private List<String> requestIds;
    /**
     * Monitor that queryInventory waits on while reSetupHelper's setup runs; that setup callback
     * calls notifyAll on it.
     */
    private final Object storeSetupMutex;
    /**
     * Optional; each analytics log call is skipped while it is null.
     */
    private GartaBexAPI gartaBexAPI;

    // Play Store licensing public key used by the billing helper
    private String base64EncodedPublicKey_LIVE = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public GooglePlayStoreServiceWrapper(Context context, UIHandler uiHandler) {
        this.listeners = Collections.synchronizedList(new ArrayList<StoreServiceWrapperListener>());
        this.requestIds = new ArrayList<String>();
        this.storeSetupMutex = new Object();
        this.context = context;
        this.uiHandler = uiHandler;
    }

    @Override
    public void setGartaBexApi(GartaBexAPI api) {
        this.gartaBexAPI = api;
    }

    /**
     * Reports the helper's own async-in-progress flag; with no helper nothing can be in progress,
     * so it returns false.
     */
    @Override
    public boolean isBusy() {
        if (null != this.iabHelper) {
            return this.iabHelper.isAsyncInProgress();
        }
        return false;
    }

    /**
     * Disposes and drops the helper but keeps the listeners, unlike cleanUp and destroy.
     */
    @Override
    public void release() {
        if (null != this.iabHelper) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic arguments that erasure would drop, so
     * Gson can rebuild a ConcurrentHashMap of String to Purchase from JSON.
     */
    @Override
    public Type getMapType() {
        return new TypeToken<ConcurrentHashMap<String, Purchase>>() {
        }.getType();
    }

    @Override
    public void addStoreServiceWrapperListener(StoreServiceWrapperListener listener) {
        // The contains check keeps one entry per listener, so each listener is notified once per
        // event.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeStoreServiceWrapperListener(StoreServiceWrapperListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Initializes the service.
     */
    @Override
    public void initializeService() {
        //If the helper has been previously initialized do nothing
        if (this.iabHelper != null) {
            // A second call is a no-op while a helper exists.
            return;
        }

        this.hasGoogleAccounts();

        // Reached only when no helper exists, so setupHelper never replaces a live one.
        setupHelper();
    }

    /**
     * Builds the helper and starts its setup; the callback reports to listeners only on success,
     * so a failed setup notifies no listener while iabHelper stays set, and later
     * initializeService calls still return early.
     */
    private void setupHelper() {
        this.iabHelper = new IabHelper(context, base64EncodedPublicKey_LIVE);
        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                boolean success = result.isSuccess();

                // Falls back to an empty string when there is no context, so listeners never
                // receive a null id.
                String appNetId = "";
                if (context != null) {
                    // The resource value is lower-cased before it is passed on, so a value "ABC"
                    // reaches listeners as "abc".
                    appNetId = context.getResources().getString(R.string.app_network_id).toLowerCase();
                }

                for (final StoreServiceWrapperListener listener : listeners) {
                    if (success) {
                        listener.onServiceInitializationSuccess(appNetId);
                    }
                }
            }
        });
    }

    /**
     * Used only by queryInventory. It disposes any old helper and builds a fresh one, and its
     * setup callback does not notify listeners; it only wakes threads waiting on storeSetupMutex
     * when setup finishes, whether or not setup succeeded.
     */
    private void reSetupHelper() {
        if (null != this.iabHelper) {
            this.iabHelper.dispose();
        }

        this.iabHelper = new IabHelper(context, base64EncodedPublicKey_LIVE);

        this.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                synchronized (storeSetupMutex) {
                    // notifyAll must be called while holding the monitor, otherwise Java throws
                    // IllegalMonitorStateException.
                    storeSetupMutex.notifyAll();
                }
            }
        });
    }

    /**
     * Returns whether or not the user has an Google account configured.
     *
     * @return whether or not the user has an Google account configured.
     */
    private boolean hasGoogleAccounts() {
        // Only the number of accounts of this type matters; their names are never read.
        AccountManager accountManager = AccountManager.get(context);
        // check if the user is signed in to google
        return accountManager.getAccountsByType("com.google").length != 0;
    }

    /**
     * Creates and sends out the correct packets to initiate a purchase.
     *
     * @param activity    Context that you wanted it originated from.
     * @param product     The product to purchase
     * @param payload     Developer payload passed to the purchase flow
     * @param requestCode - allows you to tell in which activity the billing was called from so when an intent is received you know who to route it to.
     */
    @Override
    public void makePurchase(final Activity activity, Product product, final String payload, final int requestCode) {
        // The anonymous callback captures this final copy and reads the product details from it
        // after the flow ends.
        final Product sku = product;
        if (this.iabHelper != null) {
            try {
                // The payload is the last argument to the helper; on success the callback reads it
                // back from the purchase and stores it in requestIds.
                this.iabHelper.launchPurchaseFlow(activity, sku.getExternalProductId(), requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, com.gartabex.android.store.billing.Purchase info) {

                        if (result.isSuccess()) {
                            requestIds.add(info.getDeveloperPayload());
                            // Consumption runs before the analytics calls and is what tells
                            // listeners about the success: consumePurchase sends
                            // onPurchaseSuccess, or onPurchaseFailed with 1010 if consuming
                            // throws.
                            consumePurchase(info, requestCode);
                            // Tapjoy and Flurry tracking have their own try, so an exception there
                            // is only logged and does not stop the analytics event below.
                            try {
                                Tapjoy.trackPurchase(sku.getExternalProductId(), sku.getCurrency(), sku.getDisplayPrice().doubleValue(), null);
                                FlurryAgent.logPayment(sku.getName(), sku.getExternalProductId(), 1, sku.getDisplayPrice().doubleValue(), sku.getCurrency(), info.getOrderId(), null);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }

                            // Key names differ between events: a success uses "skuID" and
                            // "transactionID", while a cancel or failure uses "skuid" and "tid",
                            // and analytics receives them exactly as written.
                            HashMap<String, String> eventMap = new HashMap<String, String>();
                            eventMap.put("skuID", sku.getExternalProductId());
                            eventMap.put("price", String.valueOf(sku.getDisplayPrice()));
                            eventMap.put("productCurrency", sku.getCurrency());
                            eventMap.put("productName", sku.getName());
                            eventMap.put("productType", sku.getProductType().toString());
                            eventMap.put("recurring", String.valueOf(sku.isRecurring()));
                            eventMap.put("transactionID", info.getOrderId());
                            eventMap.put("screenname", "Purchase");

                            if (gartaBexAPI != null) {
                                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseSuccess", eventMap);
                            }
                        } else {
                            // if the user cancelled the purchase then tell the analytics
                            if (matchGoogleErrorCodeToSDKErrorCode(result.getResponse()) == 1002) {
                                HashMap<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("skuid", sku.getExternalProductId());
                                eventMap.put("screenname", "Purchase");
                                if (gartaBexAPI != null) {
                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseCancel", eventMap);
                                }
                            } else {
                                // Log Failure event message
                                // Log skuPurchaseFailure and then add reason.
                                if (gartaBexAPI != null) {
                                    HashMap<String, String> eventMap = new HashMap<String, String>();
                                    // A failed flow may come with no purchase or no order id, so
                                    // "tid" is added only when both exist.
                                    if (info != null && info.getOrderId() != null) {
                                        eventMap.put("tid", info.getOrderId());
                                    }
                                    eventMap.put("skuid", sku.getExternalProductId());
                                    eventMap.put("reason", result.getMessage());
                                    eventMap.put("screenname", "Purchase");
                                    if (gartaBexAPI != null) {
                                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseFailure", eventMap);
                                    }
                                }
                            }
                            // A cancel and a failure both reach listeners as onPurchaseFailed with
                            // the mapped code, for example 1002 for a cancel.
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onPurchaseFailed(matchGoogleErrorCodeToSDKErrorCode(result.getResponse()), info, requestCode);
                            }
                        }
                    }
                }, payload);
            } catch (IllegalStateException e) {
                // An IllegalStateException from launching the flow becomes an initialization
                // failure: 1013 when the device has no Google account, 1003 otherwise.
                Logger.error(TAG, e);
                if (!hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1013);
                    }
                } else {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1003);
                    }
                }
            }
        } else {
            // With no helper, listeners get 1013, the same code as the no-account case above.
            for (final StoreServiceWrapperListener listener : listeners) {
                listener.onServiceInitializationFailed(1013);
            }
        }
    }

    @Override
    public void makeSubscriptionPurchase(final Activity activity, Product product, final String payload, final int requestCode) {
        final Product sku = product;
        if (this.iabHelper != null) {
            try {
                this.iabHelper.launchSubscriptionPurchaseFlow(activity, sku.getExternalProductId(), requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, com.gartabex.android.store.billing.Purchase info) {

                        boolean success = result.isSuccess();

                        if (success) {
                            // The payload is recorded in requestIds just as for one-time
                            // purchases.
                            requestIds.add(info.getDeveloperPayload());
                            HashMap<String, String> eventMap = new HashMap<String, String>();
                            eventMap.put("skuID", sku.getExternalProductId());
                            eventMap.put("price", String.valueOf(sku.getDisplayPrice()));
                            eventMap.put("productCurrency", sku.getCurrency());
                            eventMap.put("productName", sku.getName());
                            eventMap.put("productType", sku.getProductType().toString());
                            eventMap.put("recurring", String.valueOf(sku.isRecurring()));
                            eventMap.put("screenname", "Purchase");
                            // Here the order id goes under "tid" rather than the "transactionID"
                            // key that one-time purchases use.
                            eventMap.put("tid", info.getOrderId());
                            if (gartaBexAPI != null) {
                                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseSuccess", eventMap);
                            }
                        } else {
                            // if the user cancelled the purchase then tell the analytics
                            if (matchGoogleErrorCodeToSDKErrorCode(result.getResponse()) == 1002) {
                                HashMap<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("skuid", sku.getExternalProductId());
                                eventMap.put("screenname", "Purchase");
                                if (gartaBexAPI != null) {
                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseCancel", eventMap);
                                }
                            } else {
                                // Log Failure event message
                                // Log skuPurchaseFailure and then add reason.
                                HashMap<String, String> eventMap = new HashMap<String, String>();
                                if (info != null && info.getOrderId() != null) {
                                    eventMap.put("tid", info.getOrderId());
                                }
                                eventMap.put("skuid", sku.getExternalProductId());
                                eventMap.put("reason", result.getMessage());
                                eventMap.put("screenname", "Purchase");
                                if (gartaBexAPI != null) {
                                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("skuPurchaseFailure", eventMap);
                                }
                            }
                        }
                        // One loop covers both outcomes, so each listener hears exactly one of
                        // onPurchaseSuccess or onPurchaseFailed per finished flow.
                        for (final StoreServiceWrapperListener listener : listeners) {
                            if (success) {
                                listener.onPurchaseSuccess(info, requestCode);
                            } else {
                                listener.onPurchaseFailed(matchGoogleErrorCodeToSDKErrorCode(result.getResponse()), info, requestCode);
                            }
                        }
                    }
                }, payload);
            } catch (IllegalStateException e) {
                // The exception is mapped the same way as in makePurchase: 1013 without a Google
                // account, 1003 with one.
                Logger.error(TAG, e);
                if (!hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1013);
                    }
                } else {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1003);
                    }
                }
            }
        } else {
            for (final StoreServiceWrapperListener listener : listeners) {
                listener.onServiceInitializationFailed(1013);
            }
        }
    }

    @Override
    public void consumePurchase(Order info, int requestCode) {
        // Accepts the interface's generic Order, but only the billing package's Purchase can be
        // consumed; any other Order is logged and ignored without a listener call.
        if (info instanceof com.gartabex.android.store.billing.Purchase) {
            consumePurchase((com.gartabex.android.store.billing.Purchase) info, requestCode);
        } else {
            Logger.debug(TAG, "Order if not of type Purchase, cannot handle it");
        }
    }

    /**
     * Consumes the inventory item
     *
     * @param info        The info corresponding to the product to consume
     */
    private void consumePurchase(com.gartabex.android.store.billing.Purchase info, int requestCode) {
        // With no helper the call does nothing and no listener hears of it; otherwise each
        // listener gets onPurchaseSuccess once consume returns, or onPurchaseFailed with 1010 if
        // it throws IabException.
        if (iabHelper != null) {
            try {
                iabHelper.consume(info);
                for (final StoreServiceWrapperListener listener : listeners) {
                    listener.onPurchaseSuccess(info, requestCode);
                }
            } catch (IabException e) {
                Logger.error(TAG, e);
                for (final StoreServiceWrapperListener listener : listeners) {
                    listener.onPurchaseFailed(1010, info, requestCode); //unable to consume purchase
                }
            }
        }
    }

    @Override
    public void handleResult(final int requestCode, final int resultCode, final Intent data) {

        // Logs both codes and the intent contents before handing them to the helper.
        Logger.debug(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + GeneralUtil.showIntentData(data));
        if (this.iabHelper != null) {
            // With a UI handler the helper call is posted to the UI thread and may run after
            // handleResult returns; without one it runs on the caller's thread.
            if (this.uiHandler != null) {
                this.uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iabHelper.handleActivityResult(requestCode, resultCode, data);
                    }
                });
            } else {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /** Disposes the billing helper and removes all listeners. */
    @Override
    public void cleanUp() {

        // As in release and destroy, the helper field is cleared so a new helper can be built.
        if (this.iabHelper != null) {

            this.iabHelper.dispose();
            this.iabHelper = null;
        }

        if (!this.listeners.isEmpty())
            this.listeners.clear();
    }


    @Override
    public void queryInventory(List<String> itemIds, int requestCode) {
        if (this.iabHelper == null) {
            // With no helper, one is built on demand and the caller blocks for at most 1000 ms
            // until setup calls notifyAll; wait releases the mutex meanwhile, so the setup
            // callback can acquire it.
            synchronized (this.storeSetupMutex) {
                this.reSetupHelper();
                try {
                    // If setup has not finished when the timeout ends, execution goes on with a
                    // helper whose setup may still be running.
                    this.storeSetupMutex.wait(1000L);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
            }
        }
        // While the helper has an async operation in progress, the query is skipped and no
        // listener is notified.
        if (this.iabHelper != null && !this.isIabHelperBusy()) {

            // An empty id list returns here without any listener call.
            if (itemIds.isEmpty()) {
                return;
            }

            try {
                Inventory inventory = null;
                if (iabHelper != null) {
                    inventory = iabHelper.queryInventory(true, itemIds);
                }

                if (inventory != null) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onQueryInventorySuccess(inventory, requestCode);
                    }
                } else if (hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onQueryInventoryFailed(1012, null, requestCode);
                    }
                }
            } catch (IabException e) {
                // An IabException from the query is reported with the same 1012 code and no
                // inventory.
                Logger.error(TAG, e);
                for (final StoreServiceWrapperListener listener : listeners) {
                    listener.onQueryInventoryFailed(1012, null, requestCode);
                }
            }
        }
    }

    /**
     * Gives the same result as isBusy.
     */
    public boolean isIabHelperBusy() {
        if (null != this.iabHelper) {
            return this.iabHelper.isAsyncInProgress();
        }
        return false;
    }

    /**
     * True once any successful purchase has stored its developer payload in requestIds.
     */
    public synchronized boolean hasUnprocessedRequests() {
        return !this.requestIds.isEmpty();
    }

    @Override
    public void destroy() {
        // Has the same effect as cleanUp, emptying the listeners and then disposing and nulling
        // the helper, but takes the steps in reverse order.
        listeners.clear();
        if (null != this.iabHelper) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
    }

    /**
     * Matches Google billing response code to SDK defined error code.
     *
     * @param code Original error code
     * @return SDK defined error code
     */
    private int matchGoogleErrorCodeToSDKErrorCode(int code) {
        // Maps Google billing response codes to the program's numbers: 5 and 6 both give 1006, 7
        // gives 1005, and any code not listed, such as 2, falls through to 1000.
        switch (code) {
        case 1:
            return 1002; // result code : user pressed back or canceled a dialog
        case 3:
            return 1004; // result code : billing API version is not supported for the type requested
        case 4:
            return 1008; // result code : requested product is not available for purchase
        case 5:
        case 6:
            return 1006; // result code : invalid arguments or fatal error during the API action
        case 7:
            return 1005; // result code : failure to purchase since item is already owned
        case 8:
            return 1007; // result code : failure to consume since item is not owned
        default:
            return 1000; // result code : undefined error
        }
    }


}
