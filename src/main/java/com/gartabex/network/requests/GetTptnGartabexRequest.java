/*
 * Builds the new-number request from a UrlHelper, a user ID and five place fields, fixing the
 * method to POST. The URL is derived here, and the place fields are wrapped in a private TptnQuery
 * body, so callers never build either one themselves.
 */
package com.gartabex.network.requests;

import com.gartabex.network.UrlHelper;

/** Asks for a new phone number for the user: POST {users}/{userId}/tptns with the wished place. */
public class GetTptnGartabexRequest extends GartabexRequest {

    public GetTptnGartabexRequest(UrlHelper urlHelper, String userId, String region, String countryCode, String state,
                                  String city, String areaCode) {
        // The URL is getCreateUserUrl() followed by "/" + userId + "/tptns", so userId "42" gives
        // that base plus "/42/tptns". A null userId is joined in as the text "null".
        super(urlHelper.getCreateUserUrl() + "/" + userId + "/tptns", "POST",
                new TptnQuery(region, countryCode, state, city, areaCode));
    }

    private static class TptnQuery {
        private final String region;
        private final String countryCode;
        private final String state;
        private final String city;
        private final String areaCode;

        TptnQuery(String region, String countryCode, String state, String city, String areaCode) {
            this.region = region;
            this.countryCode = countryCode;
            this.state = state;
            this.city = city;
            this.areaCode = areaCode;
        }
    }
}
