/*
 * Registers a purchase, sending a Purchase body together with the plain-text flag and headers.
 * Purchase has two constructors that fill separate sets of fields, and whichever set the chosen
 * constructor skips stays null.
 */
package com.gartabex.network.requests;

public class RegisterPurchaseGartabexRequest extends GartabexRequest {

    public RegisterPurchaseGartabexRequest(String url, String method, Purchase body, boolean responsePlainText, Header[] headers) {
        super(url, method, body, responsePlainText, headers);
    }

    /** A store purchase (store "google", its token and sku) or a PayGarden gift-card order. */
    public static class Purchase {
        /**
         * These fields are not final, unlike the other request bodies here, but no setters are
         * shown, so only the constructors assign them.
         */
        private String store;
        private String userId;
        private String token;
        private String product;
        private String packageName;
        private String iso3CountryCode;
        private String isoCountryCode;
        private String amount;
        private String countryCode;
        private String appCode;

        public Purchase(String store, String userId, String token, String product, String packageName) {
            this.store = store;
            this.userId = userId;
            this.token = token;
            this.product = product;
            this.packageName = packageName;
        }

        /**
         * The payGarden argument goes into store. userId, token, product and packageName stay
         * null, while the first constructor instead leaves the two ISO codes, amount, countryCode
         * and appCode null.
         */
        public Purchase(String iso3CountryCode, String isoCountryCode, String amount, String countryCode, String payGarden,
                        String appCode) {
            this.store = payGarden;
            this.iso3CountryCode = iso3CountryCode;
            this.isoCountryCode = isoCountryCode;
            this.amount = amount;
            this.countryCode = countryCode;
            this.appCode = appCode;
        }
    }
}
