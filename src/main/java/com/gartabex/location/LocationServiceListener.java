/*
 * Callbacks for a location fix and a retrieved country code.
 */
package com.gartabex.location;

public interface LocationServiceListener {

    void onLocationReceived(Object location);

    void onCountryCodeRetrieved(String countryCode);
}
