package com.gartabex.android.interfaces;

import com.gartabex.billing.Product;

/**
 * Host of the credit swap list.
 */
public interface CreditSwapInterface {

    void makeCreditSwap(Product product);
}
