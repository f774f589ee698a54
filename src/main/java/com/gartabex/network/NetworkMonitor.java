package com.gartabex.network;

/** Watches network and XMPP health and reports changes to one listener. */
public interface NetworkMonitor {

    enum NetworkState { CONNECTED, CONNECTING, DISCONNECTED, LOW_CONNECTIVITY }

    void registerListener(NetworkMonitorListener networkMonitorListener);
    void removeListener(NetworkMonitorListener networkMonitorListener);
    boolean isFastConnection();
    boolean isConnected();
    boolean isXmppConnected();
}
