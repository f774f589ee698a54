package com.gartabex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.network.NetworkStatusService;

/**
 * The NetworkInfo objects are fetched once in the constructor and never queried again; every check
 * reads those same instances.
 */
public class NetworkStatusServiceImpl implements NetworkStatusService {

    private final NetworkInfo mWifi;
    private final NetworkInfo mEthernet;
    private final NetworkInfo mMobileNetwork;

    public NetworkStatusServiceImpl(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // May be null on devices without ethernet; the checks treat null as not connected.
        mEthernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        mMobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public boolean isNetworkConnected() {
        // getNetworkInfo returns null for network types the device does not support
        return (mWifi != null && mWifi.isConnected()) || (mEthernet != null && mEthernet.isConnected())
                || (mMobileNetwork != null && mMobileNetwork.isConnected());
    }

    @Override
    public boolean isWifiConneted() {
        return mWifi != null && mWifi.isConnected();
    }

    @Override
    public boolean isMobileNetworkConnected() {
        return mMobileNetwork != null && mMobileNetwork.isConnected();
    }

    @Override
    public void destroy() {
    }
}
