/*
 * Drives fake connectivity changes into the app and checks that the API's listeners and its
 * network monitor follow them. The network helper sets Robolectric's active network info on the
 * ConnectivityManager, then sends the connectivity broadcast so that whatever receives it reads
 * the new state. The test registers a listener that records each callback in order. It goes
 * offline and waits for the disconnect, then goes online and waits for the connect, checking
 * isConnected after each.
 */
package com.gartabex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.android.AppRun;
import com.gartabex.npi.GartaBexAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The system's connectivity broadcasts reach GartaBexAPI and its listeners through NetworkConnectionMonitor. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state must be set before the broadcast at the next step. The info is Wi-Fi, subtype
        // 0, marked available, with both its detailed and plain state CONNECTED or both
        // DISCONNECTED, so the two agree.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void offlineThenOnlineReachesApi() {
        AppRun.backend();
        List<String> heard = new ArrayList<>();
        AppRun.api().addNetworkConnectionListener(new GartaBexAPI.NetworkConnectionListener() {
            @Override
            public void networkConnected() {
                heard.add("connected");
            }

            @Override
            public void networkDisconnected() {
                heard.add("disconnected");
            }
        });
        network(false);
        assertTrue(AppRun.idleUntil(() -> heard.contains("disconnected"), 3000));
        assertFalse(AppRun.api().getNetworkMonitor().isConnected());
        network(true);
        assertTrue(AppRun.idleUntil(() -> heard.contains("connected"), 3000));
        assertTrue(AppRun.api().getNetworkMonitor().isConnected());
        // The first recorded event is the disconnect, so no connect callback came before the
        // test's own change.
        assertEquals("disconnected", heard.get(0));
    }
}
