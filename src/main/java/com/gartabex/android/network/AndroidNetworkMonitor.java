/*
 * Combines two signals into one state for a single listener: whether Android reports a connected
 * active network, and whether the XMPP wrapper is connected with a healthy pong. The constructor
 * seeds both AtomicBoolean flags from their current values and subscribes to connectivity
 * broadcasts and wrapper events. Each later event updates a flag and calls reportUpdate.
 * reportUpdate compares the derived state with lastNetworkState, so the listener hears mostly
 * transitions, and onConnecting is delayed by a timer that a fast connection cancels.
 */
package com.gartabex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkMonitorListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is an implementation of NetworkMonitor that uses
 * callbacks from the Android operating system to report status
 *
 */
public class AndroidNetworkMonitor implements NetworkMonitor {
	private static final String TAG = "AndroidNetworkMonitor";

	private NetworkMonitorListener networkMonitorListener;
	private final ConnectivityManager connManager;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * running the constructor; the delayed onConnecting runs there first and is then relayed to
	 * the main thread.
	 */
	private final Handler connectingTimer;
	/**
	 * Null until the first reportUpdate. Starting from null, every state except CONNECTING
	 * notifies the listener, because that path posts its timer only when the previous state was
	 * DISCONNECTED.
	 */
	private NetworkState lastNetworkState;

	private final MessageWrapper xmppWrapper;
	private final InternalXmppListener internalXmppListener;
	private InternalNetworkConnectionManager internalNetworkConnectionManager;

	/**
	 * Set by the connectivity receiver and read by reportUpdate and isConnected.
	 */
	private AtomicBoolean isConnected;
	/**
	 * Set by InternalXmppListener and read by reportUpdate and isXmppConnected.
	 */
	private AtomicBoolean isXmppConnected;

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * In milliseconds; the wait between entering CONNECTING from DISCONNECTED and delivering
	 * onConnecting.
	 */
	private static final long TIME_TO_CONNECTING = 2000;

	/**
	 * Create instance of AndroidNetworkMonitor
	 *
	 * @param context
	 * @param xmppWrapper
	 */
	public AndroidNetworkMonitor(Context context, MessageWrapper xmppWrapper) {
		internalNetworkConnectionManager = new InternalNetworkConnectionManager();
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		context.registerReceiver(internalNetworkConnectionManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// This only seeds isConnected; after construction, connectivity broadcasts to the receiver
		// registered above keep it current.
		NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			isConnected = new AtomicBoolean(true);
		} else
			isConnected = new AtomicBoolean(false);

		this.xmppWrapper = xmppWrapper;
		this.internalXmppListener = new InternalXmppListener();
		this.xmppWrapper.addNetworkListener(internalXmppListener);
		// Read after the listener is added, so the flag starts from the wrapper's current state
		// and later events update it.
		this.isXmppConnected = new AtomicBoolean(xmppWrapper.isConnected());

		connectingTimer = new Handler();
	}

	/**
	 * reportUpdate posts this with a TIME_TO_CONNECTING delay and removes it once a fast CONNECTED
	 * state is reached. When it fires, it posts to the main looper so onConnecting is delivered on
	 * the UI thread.
	 */
	Runnable connectingRunnable = new Runnable() {
		public void run() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					networkMonitorListener.onConnecting();
				}
			});
		}
	};

	/**
	 * For each wrapper event it updates isXmppConnected or lastPong and re-evaluates the combined
	 * state. onConnecting changes no flag but still triggers a re-evaluation.
	 */
	private class InternalXmppListener implements MessageWrapper.XmppMonitorListener {
		/**
		 * Zero until the first onPong, so isFastXmpp is true before any pong arrives.
		 */
		private long lastPong = 0;

		@Override
		public void onConnected() {
			isXmppConnected.set(true);
			reportUpdate();
		}

		@Override
		public void onDisconnected() {
			isXmppConnected.set(false);
			reportUpdate();
		}

		@Override
		public void onPong(long lastPong) {
			this.lastPong = lastPong;
			reportUpdate();
		}

		@Override
		public void onConnecting() {
			reportUpdate();
		}

		@SuppressWarnings("unused")
		public long getLastPong() {
			return lastPong;
		}

		public boolean isFastXmpp() {
			// Compared directly with the value passed to onPong: 59999 counts as fast and 60000 as
			// slow, and slow sends reportUpdate into LOW_CONNECTIVITY.
			return (lastPong < 60000);
		}
	}

	/**
	 * Keeps isConnected in step with the active network on each connectivity broadcast.
	 */
	private class InternalNetworkConnectionManager extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Requires the application context to be a GartaBexApplication, otherwise the cast
			// throws.
			GartaBexAPI gartaBexApi = ((GartaBexApplication) context
					.getApplicationContext()).getGartaBexAPI();
			// if changes happen before we create the NPI
			if (gartaBexApi == null) {
				// The broadcast is ignored, so isConnected keeps its previous value and no update
				// is sent.
				return;
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			// if there is a network
			if (activeNetwork != null && activeNetwork.isConnected()) {
				isConnected.set(true);
			} else {
				isConnected.set(false);
			}
			reportUpdate();
		}
	}

	/**
	 * Register a listener of a NetworkMonitorListener
	 *
	 * @param networkMonitorListener - to be attached
	 */
	public void registerListener(NetworkMonitorListener networkMonitorListener) {
		// Only one listener is held; registering replaces any earlier one.
		this.networkMonitorListener = networkMonitorListener;
	}

	public void removeListener(NetworkMonitorListener networkMonitorListener) {
		// Clears only when the given listener equals the current one, so removing an older
		// listener leaves a newer one attached.
		if (this.networkMonitorListener != null && this.networkMonitorListener.equals(networkMonitorListener))
			this.networkMonitorListener = null;
	}

	@Override
	/**
	 * return true if the mobile connection is fast and XMPP health is above threshold
	 *
	 * @return true if the connection type is fast and the last pong is below 60000, false otherwise
	 */
	public boolean isFastConnection() {
		// Both parts must hold; for example, Wi-Fi with a last pong of 70000 is not fast.
		return isMobileConnectionFast() && internalXmppListener.isFastXmpp();
	}

	/**
	 * return true if the active network is connected
	 *
	 * @return true if there is a connected active network
	 */
	public boolean isConnected() {
		return isConnected.get();
	}

	public boolean isXmppConnected() {
		return isXmppConnected.get();
	}

	/**
	 * Notify the listener when the combined network / XMPP state changes:
	 * DISCONNECTED, CONNECTING, LOW_CONNECTIVITY or CONNECTED
	 */
	private void reportUpdate() {
		// Decision order: no network gives DISCONNECTED; network but XMPP down gives CONNECTING;
		// XMPP up but slow gives LOW_CONNECTIVITY; otherwise CONNECTED. Each branch records the
		// new state after any notification.
		if (isConnected.get()) {
			boolean fastConnection = isFastConnection();
			if (isXmppConnected.get()) {
				if (fastConnection) {
					if (networkMonitorListener != null) {
						// Cancels a pending delayed onConnecting so it cannot fire after the
						// connected notification.
						if (connectingTimer != null && connectingRunnable != null)
							connectingTimer.removeCallbacks(connectingRunnable);
						Logger.debug(TAG, "onConnected " + lastNetworkState);
						if (networkMonitorListener != null) {
							// A return from LOW_CONNECTIVITY is reported as a restore, not a fresh
							// connect. This branch has no check against a previous CONNECTED
							// state, so onConnected is sent again on each update while fast, for
							// example on every pong.
							if (lastNetworkState == NetworkState.LOW_CONNECTIVITY)
								networkMonitorListener.onConnectivityRestore();
							else
								networkMonitorListener.onConnected();
						}
					}
					lastNetworkState = NetworkState.CONNECTED;
				} else {
					// LOW_CONNECTIVITY is announced once per entry; repeated slow pongs do not
					// call onLowConnectivity again.
					if (networkMonitorListener != null && lastNetworkState != NetworkState.LOW_CONNECTIVITY) {
						Logger.debug(TAG, "LOW_CONNECTIVITY");
						networkMonitorListener.onLowConnectivity();
					}
					lastNetworkState = NetworkState.LOW_CONNECTIVITY;
				}
			} else {
				// The delayed onConnecting is scheduled only on a DISCONNECTED to CONNECTING
				// transition; from CONNECTED or LOW_CONNECTIVITY the state changes without
				// notifying the listener.
				if (networkMonitorListener != null && lastNetworkState != NetworkState.CONNECTING)
					if (lastNetworkState == NetworkState.DISCONNECTED) {
						Logger.debug(TAG, "postDelayed");
						connectingTimer.postDelayed(connectingRunnable, TIME_TO_CONNECTING);
					}
				lastNetworkState = NetworkState.CONNECTING;

			}
		} else {
			if (networkMonitorListener != null && lastNetworkState != NetworkState.DISCONNECTED) {
				networkMonitorListener.onDisconnected();
			}
			lastNetworkState = NetworkState.DISCONNECTED;
		}

	}

	/**
	 * Returns true when the connectivity service or the active network is missing, so XMPP health
	 * alone decides isFastConnection.
	 */
	private boolean isMobileConnectionFast() {

		if (connManager == null) {
			return true;
		}

		// if changes happen before this is initialized try to ride it out
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return true;
		}

		// If getType throws, both stay 0, which equals TYPE_MOBILE and NETWORK_TYPE_UNKNOWN, so
		// the method returns true.
		int subType = 0;
		int type = 0;
		try {
			type = connManager.getActiveNetworkInfo().getType();
			subType = connManager.getActiveNetworkInfo().getSubtype();
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}

		if (type == ConnectivityManager.TYPE_WIFI) { // wifi
			return true;
		} else if (type == ConnectivityManager.TYPE_MOBILE) { // Mobile
			// network
			switch (subType) {

				// Only the subtypes whose inline figures are about 100 kbps or lower return false;
				// unlisted subtypes reach the default and count as fast.
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					return true;

				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false; // ~ 50-100 kbps

				case TelephonyManager.NETWORK_TYPE_CDMA:
					return false; // ~ 14-64 kbps

				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false; // ~ 50-100 kbps

				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					return true; // ~ 400-1000 kbps

				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					return true; // ~ 600-1400 kbps

				case TelephonyManager.NETWORK_TYPE_GPRS:
					return false; // ~ 100 kbps

				case TelephonyManager.NETWORK_TYPE_HSDPA:
					return true; // ~ 2-14 Mbps

				case TelephonyManager.NETWORK_TYPE_HSPA:
					return true; // ~ 700-1700 kbps

				case TelephonyManager.NETWORK_TYPE_HSUPA:
					return true; // ~ 1-23 Mbps

				case TelephonyManager.NETWORK_TYPE_EHRPD:
					return true; // ~ 1-2 Mbps

				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return true; // ~ 10-20 Mbps

				case TelephonyManager.NETWORK_TYPE_IDEN:
					return false; // ~25 kbps

				case TelephonyManager.NETWORK_TYPE_LTE:
					return true; // ~ 10+ Mbps

				case TelephonyManager.NETWORK_TYPE_UMTS:
					return true; // ~ 400-7000 kbps

				default:
					return true;
			}
		} else {
			// Any type other than Wi-Fi or mobile, such as Ethernet, counts as not fast.
			return false;
		}
	}

}
