/*
 * Wraps the billing service in a helper with a strict lifecycle. startSetup must succeed before
 * purchases, inventory queries or consumption, and dispose clears that state. A purchase stores
 * its request code, item type and listener, asks the service to buy, and feeds the answer straight
 * into handleActivityResult. That method clears the pending state before reporting, so one
 * purchase runs at a time. Both purchase results and the owned purchases read by queryInventory go
 * through verifyPurchase against the public key given at construction. Failures reach callers as
 * IabResult codes sent to listeners or as IabException.
 */
package com.gartabex.android.store.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.gartabex.util.Logger;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

/**
 * Talks to the in-app billing service: setup, inventory, purchase flows and consumption. Every
 * purchase the store reports must carry a valid signature under the app's public key; one that
 * does not verify is refused.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getName();

    public static final int RESULT_OK = InAppBillingService.RESULT_OK;
    public static final int RESULT_USER_CANCELED = InAppBillingService.RESULT_USER_CANCELED;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_NOT_READY = -1004;
    public static final int ERROR_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    /**
     * The Base64 X.509 public key, decoded again on each verification.
     */
    private final String mSignatureBase64;
    private InAppBillingService mService;
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;
    /**
     * Set while a purchase listener is pending. launchPurchaseFlow refuses another purchase until
     * handleActivityResult or dispose clears it.
     */
    private boolean mAsyncInProgress;

    /**
     * These three describe the single pending purchase and are read by handleActivityResult.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // A second setup is refused; dispose must run first before setting up again.
        if (mSetupDone) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        InAppBillingService service = InAppBillingService.connect();
        String packageName = mContext.getPackageName();
        int response = service.isBillingSupported(packageName, ITEM_TYPE_INAPP);
        // When in-app items are unsupported, the service is not kept and mSetupDone stays false,
        // so later purchases, queries and consumption are refused as not set up.
        if (response != RESULT_OK) {
            listener.onIabSetupFinished(new IabResult(response, "Billing is not supported."));
            return;
        }
        // Subscription support is probed once here. It decides which item types queryInventory
        // reads and whether subscription purchases are allowed.
        mSubscriptionsSupported = service.isBillingSupported(packageName, ITEM_TYPE_SUBS) == RESULT_OK;
        mService = service;
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        // Clearing the pending listener means a result that arrives after dispose makes
        // handleActivityResult return false.
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
        mAsyncInProgress = false;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts a purchase. Throws IllegalStateException when the helper is not set up or another
     * purchase is still in progress. The listener learns the outcome through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        if (mAsyncInProgress) {
            throw new IllegalStateException("Another purchase is in progress.");
        }
        // Unsupported subscriptions are reported to the listener rather than thrown, and no
        // pending state is set.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        // State is stored before calling buy because handleActivityResult matches on mRequestCode
        // and takes mPurchaseListener.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        Intent answer = mService.buy(mContext.getPackageName(), sku, itemType, extraData);
        // The service's answer is handled at once as RESULT_OK; a null answer reaches the listener
        // as a bad response.
        handleActivityResult(requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * Takes the answer of a purchase flow. Returns false when no purchase with this request code
     * is waiting.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending listener, means the result belongs to another
        // flow and is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Pending state is cleared before any listener call, so a listener may start a new
        // purchase from its callback.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No data in purchase result."), null);
            return true;
        }
        // A missing response code counts as RESULT_OK, so only the result code or an explicit
        // error code marks a failure.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "Purchase cancelled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // A non-OK result code paired with an OK response is still a failure, reported as
            // ERROR_BAD_RESPONSE. Otherwise the service's own code is passed on.
            listener.onIabPurchaseFinished(new IabResult(response == RESULT_OK ? ERROR_BAD_RESPONSE : response,
                    "Purchase failed."), null);
        } else {
            String purchaseData = data.getStringExtra(InAppBillingService.PURCHASE_DATA);
            String signature = data.getStringExtra(InAppBillingService.DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No purchase in purchase result."), null);
                return true;
            }
            Purchase purchase;
            try {
                // The purchase is parsed before verification so the failure message and the
                // listener can name its sku.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                Logger.error(TAG, e);
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data."), null);
                return true;
            }
            // On a bad signature the listener still receives the parsed purchase, but with
            // ERROR_VERIFICATION_FAILED, so callers must check the result code before granting
            // anything.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful."), purchase);
        }
        return true;
    }

    /** Reads owned purchases and, when asked, the listings of the given skus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        InAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new IabException(ERROR_NOT_READY, "IabHelper is not set up.");
        }
        Inventory inventory = new Inventory();
        String packageName = mContext.getPackageName();
        String[] types = mSubscriptionsSupported ? new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[]{ITEM_TYPE_INAPP};
        try {
            for (String type : types) {
                for (Map.Entry<String, String> owned : service.getPurchases(packageName, type).entrySet()) {
                    // Map keys are the purchase JSON and values its signature. An entry that fails
                    // verification is logged and left out of the inventory.
                    if (verifyPurchase(owned.getKey(), owned.getValue())) {
                        inventory.addPurchase(new Purchase(type, owned.getKey(), owned.getValue()));
                    } else {
                        Logger.debug(TAG, "Purchase signature verification failed, not adding: " + owned.getKey());
                    }
                }
                // Listings are fetched for each item type with the same sku list, only when asked
                // for and when the list is non-empty.
                if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                    for (String json : service.getSkuDetails(packageName, type, moreSkus)) {
                        inventory.addSkuDetails(new SkuDetails(type, json));
                    }
                }
            }
        } catch (JSONException e) {
            // A single unreadable purchase or listing aborts the whole query.
            throw new IabException(ERROR_BAD_RESPONSE, "Unreadable inventory data.", e);
        }
        return inventory;
    }

    public void consume(Purchase itemInfo) throws IabException {
        InAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new IabException(ERROR_NOT_READY, "IabHelper is not set up.");
        }
        // Only in-app items can be consumed; subscriptions are refused before the service is
        // called.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType())) {
            throw new IabException(ERROR_INVALID_CONSUMPTION, "Items of type " + itemInfo.getItemType() + " can't be consumed.");
        }
        if (TextUtils.isEmpty(itemInfo.getToken())) {
            throw new IabException(ERROR_INVALID_CONSUMPTION, "No purchase token for sku " + itemInfo.getSku());
        }
        // A non-OK service response is thrown with that code, so callers can tell service errors
        // from this class's own ERROR_ codes.
        int response = service.consumePurchase(mContext.getPackageName(), itemInfo.getToken());
        if (response != RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
        }
    }

    /** True only when the signature is a SHA1withRSA signature of the data under the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, data or signature returns false without attempting verification.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact UTF-8 bytes of the purchase JSON are verified, so the string must reach
            // here unchanged from the service.
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.error(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
