/*
 * Destroyable query of current connectivity, overall and per transport.
 */
package com.gartabex.network;

import com.gartabex.npi.Destroyable;

/** Reports the device's current connectivity. */
public interface NetworkStatusService extends Destroyable {
    boolean isNetworkConnected();
    boolean isWifiConneted();
    boolean isMobileNetworkConnected();
}
