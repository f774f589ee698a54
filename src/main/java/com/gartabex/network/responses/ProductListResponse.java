/*
 * Reads the product list as ProductImpl objects while exposing it as Product[].
 */
package com.gartabex.network.responses;

import com.gartabex.billing.Product;
import com.gartabex.billing.impl.ProductImpl;

/** The store's products, parsed as ProductImpl. */
public class ProductListResponse extends Response<Product[]> {

    @SuppressWarnings("unchecked")
    public ProductListResponse() {
        // ProductImpl[].class is not a Class<Product[]>, so a raw cast is needed. Every element is
        // a ProductImpl.
        super((Class) ProductImpl[].class);
    }
}
