/*
 * Binds two calling services on creation, and each connection callback passes this activity's
 * library to that service's setup. The call stack service also gets the application's URL helper.
 * The bind results are kept, so onDestroy unbinds only what actually bound.
 */
package com.gartabex.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.voice.CallHandlingService;
import com.gartabex.android.voice.LinphoneCallStackService;

/**
 * Base of the home screen: binds the calling services and hands them the library.
 */
public class BaseConnectingActivity extends BaseActivity {

    /**
     * bindService can return false, and then there is no binding to release.
     */
    private boolean callHandlingBound;
    private boolean callStackBound;

    private final ServiceConnection callHandlingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Without a library instance the service is left without set-up.
            if (gartaBexAPI != null) {
                ((CallHandlingService.CallServiceBinder) service).getService().setupService(gartaBexAPI, Looper.getMainLooper());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final ServiceConnection callStackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (gartaBexAPI != null) {
                ((LinphoneCallStackService.LinphoneServiceBinder) service).getService()
                        .setupService(gartaBexAPI, ((GartaBexApplication) getApplication()).getUrlHelper());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already loaded gartaBexAPI, which the connection callbacks read.
        callStackBound = bindService(new Intent(this, LinphoneCallStackService.class), callStackConnection, Context.BIND_AUTO_CREATE);
        callHandlingBound = bindService(new Intent(this, CallHandlingService.class), callHandlingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy, while the connections are still those given to
        // bindService.
        if (callHandlingBound) {
            unbindService(callHandlingConnection);
        }
        if (callStackBound) {
            unbindService(callStackConnection);
        }
        super.onDestroy();
    }
}
