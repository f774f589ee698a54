/*
 * Holds two sku-keyed maps, purchases and store listings, behind synchronized methods, so one
 * thread can fill them while another reads. Adding an entry whose sku already exists replaces the
 * earlier one.
 */
package com.gartabex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the store reports: the user's purchases and the listings of the queried products. */
public class Inventory {

    public enum ItemType {
        /**
         * getValue gives the string form that getAllOwnedSkus compares with each order's item
         * type.
         */
        CONSUMABLE("inapp"), SUBSCRIPTION("subs");

        private final String value;

        ItemType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Map<String, Order> purchases = new HashMap<String, Order>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public synchronized void addPurchase(Order order) {
        purchases.put(order.getSku(), order);
    }

    public synchronized void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public synchronized Order getPurchase(String sku) {
        return purchases.get(sku);
    }

    public synchronized SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** The skus of the owned purchases of this item type ("inapp" or "subs"). */
    public synchronized List<String> getAllOwnedSkus(String itemType) {
        // Builds a fresh list on each call, in HashMap order. An unmatched type yields an empty
        // list, while a null type throws at equals.
        List<String> skus = new ArrayList<String>();
        for (Order order : purchases.values()) {
            if (itemType.equals(order.getItemType())) {
                skus.add(order.getSku());
            }
        }
        return skus;
    }
}
