/*
 * Reads a top-level array of ProductTranslate entries. Each entry gives the localized name and
 * description text for one skuId, and the getters return the raw strings unchanged.
 */
package com.gartabex.network.responses;

public class ProductTranslationResponse extends Response<ProductTranslationResponse.ProductTranslate[]> {

    public ProductTranslationResponse() {
        super(ProductTranslationResponse.ProductTranslate[].class);
    }

    public static class ProductTranslate {
        private String skuId;
        private String skuName;
        private String skuDescription;

        public String getSkuId() {
            return skuId;
        }

        public String getSkuName() {
            return skuName;
        }

        public String getSkuDescription() {
            return skuDescription;
        }
    }
}
