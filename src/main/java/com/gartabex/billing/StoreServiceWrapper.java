/*
 * Declares a generic store billing wrapper. Its type parameters stand for the object passed to the
 * purchase calls and the data handed to handleResult, and inside the interface Context means that
 * parameter, not android.content.Context. Listeners hear about initialization, purchases and
 * inventory queries, and every reply except initialization carries the caller's request code.
 */
package com.gartabex.billing;

import android.content.Context;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import java.lang.reflect.Type;
import java.util.List;

public interface StoreServiceWrapper<Context, Data> extends Destroyable {

    interface StoreServiceWrapperListener {
        void onServiceInitializationSuccess(String message);

        void onServiceInitializationFailed(int errorCode);

        void onPurchaseSuccess(Order order, int requestCode);

        void onPurchaseFailed(int errorCode, Order order, int requestCode);

        void onQueryInventorySuccess(Inventory inventory, int requestCode);

        void onQueryInventoryFailed(int errorCode, Inventory inventory, int requestCode);
    }

    void setGartaBexApi(GartaBexAPI api);

    boolean isBusy();

    void release();

    Type getMapType();

    void addStoreServiceWrapperListener(StoreServiceWrapperListener listener);

    void removeStoreServiceWrapperListener(StoreServiceWrapperListener listener);

    void initializeService();

    void makePurchase(Context activity, Product product, String payload, int requestCode);

    void makeSubscriptionPurchase(Context activity, Product product, String payload, int requestCode);

    void consumePurchase(Order info, int requestCode);

    void handleResult(int requestCode, int resultCode, Data data);

    void cleanUp();

    void queryInventory(List<String> itemIds, int requestCode);
}
