/*
 * Receives connection state changes from a NetworkMonitor, one method per state.
 */
package com.gartabex.network;

public interface NetworkMonitorListener {
    void onConnecting();
    void onConnected();
    void onConnectivityRestore();
    void onLowConnectivity();
    void onDisconnected();
}
