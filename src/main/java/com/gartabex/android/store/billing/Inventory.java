package com.gartabex.android.store.billing;

/** The purchases and listings that IabHelper.queryInventory read from the store. */
public class Inventory extends com.gartabex.billing.Inventory {
}
