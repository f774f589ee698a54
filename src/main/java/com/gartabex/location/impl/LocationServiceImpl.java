/*
 * Wraps a LocationWrapper and delivers country lookups to a list of registered listeners.
 * requestCountryCode reads the location and the country code together on a background thread and
 * posts both to every listener. destroy clears the list and drops the wrapper. After destroy, the
 * location calls return null or do nothing, because each one checks the wrapper first.
 */
package com.gartabex.location.impl;

import com.gartabex.location.LocationService;
import com.gartabex.location.LocationServiceListener;
import com.gartabex.location.LocationWrapper;
import com.gartabex.npi.UIHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Location and country lookups through the platform's LocationWrapper. Lookups run on the shared
 * executor and listeners are called on the UI thread.
 */
public class LocationServiceImpl implements LocationService {

    /**
     * Every access locks on this list. Callbacks iterate over a copy, so a listener may add or
     * remove listeners while it is being called.
     */
    private final List<LocationServiceListener> listeners = new ArrayList<LocationServiceListener>();

    /**
     * This field is not final because destroy sets it to null, and every reader checks for null.
     */
    private LocationWrapper locationWrapper;

    private final UIHandler uiHandler;

    private final ExecutorService executorService;

    public LocationServiceImpl(final LocationWrapper locationWrapper, final UIHandler uiHandler,
                               final ExecutorService executorService) {
        this.locationWrapper = locationWrapper;
        this.uiHandler = uiHandler;
        this.executorService = executorService;
    }

    @Override
    public Object getLastKnownLocation() {
        return locationWrapper != null ? locationWrapper.getLastKnownLocation() : null;
    }

    @Override
    public void requestCountryCode() {
        if (locationWrapper == null) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The field is read once into a local, because destroy may clear it between the
                // check made before scheduling and this run.
                final LocationWrapper wrapper = locationWrapper;
                if (wrapper == null) {
                    return;
                }
                final Object location = wrapper.getLastKnownLocation();
                final String countryCode = wrapper.getCountryCode();
                // Both values are captured before the hop to the UI thread. A listener gets
                // onLocationReceived only for a non-null location and onCountryCodeRetrieved only
                // for a non-null code, so a lookup that yields neither calls nobody.
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (LocationServiceListener listener : copyListeners()) {
                            if (location != null) {
                                listener.onLocationReceived(location);
                            }
                            if (countryCode != null) {
                                listener.onCountryCodeRetrieved(countryCode);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void addLocationServiceListener(final LocationServiceListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are skipped, so each listener hears each result once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeLocationServiceListener(final LocationServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void turnOffGps() {
        if (locationWrapper != null) {
            locationWrapper.turnOffGps();
        }
    }

    /**
     * The copy is made under the lock, so later changes to the list do not affect a delivery that
     * is already running.
     */
    private List<LocationServiceListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<LocationServiceListener>(listeners);
        }
    }

    @Override
    public void destroy() {
        // If a lookup result is still waiting for the UI thread when this runs, it finds an empty
        // list and reaches no one.
        synchronized (listeners) {
            listeners.clear();
        }
        locationWrapper = null;
    }
}
