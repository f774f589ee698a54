/*
 * Passes each connectivity broadcast on to the GartaBexAPI held by the application. It calls
 * networkConnected when the active network is connected, and networkDisconnected otherwise,
 * including when there is no active network.
 */
package com.gartabex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

/**
 * Receiver that forwards connectivity changes to the GartaBexAPI.
 */
public class NetworkConnectionMonitor extends BroadcastReceiver {
	private static final String TAG = "NetworkConnectionMonitor";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "NetworkConnectionMonitor " + GeneralUtil.showIntentData(intent));
		// The cast requires the application context to be a GartaBexApplication; broadcasts that
		// arrive before the API exists are dropped without any call.
		GartaBexAPI gartaBexApi = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
		// if changes happen before we create the NPI
		if (gartaBexApi == null) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// if there is a network
		if (activeNetwork != null && activeNetwork.isConnected()) {
			gartaBexApi.networkConnected();
		} else {
			gartaBexApi.networkDisconnected();
		}
	}

}
