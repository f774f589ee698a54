/*
 * Answers connectivity questions by asking the ConnectivityManager about a network type at the
 * moment of each call, through one shared helper. isNetworkConnected is true if any of Wi-Fi,
 * Ethernet or mobile reports connected, and the Wi-Fi and mobile checks return that single type's
 * result. destroy holds nothing to release.
 */
package com.gartabex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.network.NetworkStatusService;

/**
 * The NetworkInfo objects are fetched once in the constructor; every check queries the
 * ConnectivityManager again for the current state.
 */
public class NetworkStatusServiceImpl implements NetworkStatusService {

    private final NetworkInfo mWifi;
    private final NetworkInfo mEthernet;
    private final NetworkInfo mMobileNetwork;
    private final ConnectivityManager mManager;

    public NetworkStatusServiceImpl(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mManager = manager;
        mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mEthernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        mMobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The checks short-circuit in the order Wi-Fi, Ethernet, mobile, so once one type is connected
     * the later types are not queried; for example, a phone on Wi-Fi returns true after a single
     * lookup.
     */
    @Override
    public boolean isNetworkConnected() {
        // getNetworkInfo returns null for network types the device does not support
        return isConnected(ConnectivityManager.TYPE_WIFI) || isConnected(ConnectivityManager.TYPE_ETHERNET)
                || isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * A null NetworkInfo is treated as not connected, so an unsupported type gives false instead
     * of throwing.
     */
    private boolean isConnected(int type) {
        NetworkInfo info = mManager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    @Override
    public boolean isWifiConneted() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    public boolean isMobileNetworkConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public void destroy() {
    }
}
