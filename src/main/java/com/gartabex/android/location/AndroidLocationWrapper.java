/*
 * Gives the shared location layer the device's newest cached position and a country code, using
 * only what the platform already holds. Nothing requests fresh fixes, so turnOffGps and destroy
 * have nothing to stop or release.
 */
package com.gartabex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Location from the platform's last known fixes; country from the SIM, the network, then the
 * locale.
 */
public class AndroidLocationWrapper implements com.gartabex.location.LocationWrapper {

    private final Context context;

    public AndroidLocationWrapper(Context context) {
        // The application context keeps the wrapper from holding on to the activity that created
        // it.
        this.context = context.getApplicationContext();
    }

    @Override
    public Object getLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        // Keeps the fix with the latest timestamp across the enabled providers. For example, a
        // network fix from 10 s ago wins over a GPS fix from 5 min ago. Returns null when no
        // provider has a fix or the permission is missing.
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no location
        }
        return best;
    }

    @Override
    public String getCountryCode() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getSimCountryIso() != null && !telephony.getSimCountryIso().isEmpty()) {
                // Upper-cased with Locale.US so the result does not depend on the device's own
                // case rules.
                return telephony.getSimCountryIso().toUpperCase(Locale.US);
            }
            if (telephony.getNetworkCountryIso() != null && !telephony.getNetworkCountryIso().isEmpty()) {
                return telephony.getNetworkCountryIso().toUpperCase(Locale.US);
            }
        }
        // The last fallback is the locale's country, which may be empty when the locale names
        // none.
        return Locale.getDefault().getCountry();
    }

    @Override
    public void turnOffGps() {
        // only last known fixes are read: no updates are running to stop
    }

    @Override
    public void destroy() {
    }
}
