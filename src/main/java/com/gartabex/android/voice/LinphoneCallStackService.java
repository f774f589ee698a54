/*
 * A bound service that owns one LinphoneCallStack. setupService tears down any earlier stack and
 * builds a new one. Only when a user is logged in does it record that user's address, install the
 * stack in the calling service and run setup. getLinphoneCallStack runs setup lazily from the
 * application's API and URL helper when no stack exists. cleanup, also run from onDestroy, tears
 * the stack down with the recorded address.
 */
package com.gartabex.android.voice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A LinphoneCallStackService is used to handle the instance of the Linphone Calling Stack
 */
public class LinphoneCallStackService extends Service {

    private static final String TAG = LinphoneCallStackService.class.getName();
    private final IBinder binder = new LinphoneServiceBinder();
    private GartaBexAPI gartaBexAPI;
    private CallStackWrapper linphoneCallStack;
    /**
     * The address passed to tearDown. It stays null when no user was logged in at setup.
     */
    private String jidToConnect;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public class LinphoneServiceBinder extends Binder {
        public LinphoneCallStackService getService() {
            return LinphoneCallStackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setupService(GartaBexAPI gartaBexAPI, UrlHelper urlHelper) {
        Logger.debug(TAG, "setupService");
        this.gartaBexAPI = gartaBexAPI;

        // Cleanup runs before the new stack is built, so the previous stack is torn down with its
        // own recorded address.
        cleanup();
        linphoneCallStack = new LinphoneCallStack(this, urlHelper);

        if (gartaBexAPI.getUserService().isLoggedIn()) {
            Logger.debug(TAG, "setupService gartaBexAPI.getUserService().isLoggedIn()");
            jidToConnect = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            gartaBexAPI.getCallingService().setCallStack(linphoneCallStack);
            gartaBexAPI.getCallingService().setup();
        }
    }

    public CallStackWrapper getLinphoneCallStack() {
        if (linphoneCallStack != null) {
            return linphoneCallStack;
        }
        // setupService always assigns a new stack, even without a logged-in user, so the value
        // returned below is non-null unless setup throws.
        GartaBexApplication app = (GartaBexApplication) getApplication();
        setupService(app.getGartaBexAPI(), app.getUrlHelper());
        return linphoneCallStack;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    public void cleanup() {
        Logger.debug(TAG, "cleanup");
        if (linphoneCallStack != null) {
            linphoneCallStack.tearDown(jidToConnect);
        }
        // Fields are cleared even when no stack existed, so cleanup can run more than once.
        linphoneCallStack = null;
        jidToConnect = null;
    }
}
