package com.gartabex.location;

import com.gartabex.npi.Destroyable;

/** Platform side of the location service: last fix, country lookup and the GPS switch. */
public interface LocationWrapper extends Destroyable {

    Object getLastKnownLocation();

    /** ISO country code of where the device is, or null when unknown. */
    String getCountryCode();

    void turnOffGps();
}
