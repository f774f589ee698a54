/*
 * Contract for the last known location, a country code request answered through listener
 * callbacks, listener registration and turning the GPS off.
 */
package com.gartabex.location;

import com.gartabex.npi.Destroyable;

public interface LocationService extends Destroyable {

    Object getLastKnownLocation();

    void requestCountryCode();

    void addLocationServiceListener(LocationServiceListener listener);

    void removeLocationServiceListener(LocationServiceListener listener);

    void turnOffGps();
}
