/*
 * Stores one request's callbacks, package name and options, and forwards each model event to the
 * callbacks after a verbose log line that names the package. A RemoteException thrown by a
 * callback is not caught here and reaches the caller.
 */
package com.google.android.gms.predictondevice.utils;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.predictondevice.SmartReplyResult;
import com.google.android.gms.predictondevice.internal.IPredictOnDeviceCallbacks;
import com.google.android.gms.predictondevice.internal.PredictOnDeviceOptions;

/**
 * Carries one request's caller callbacks and options to an operation, and passes each result on to
 * the caller.
 */
public class PredictOnDeviceCallbackWrapper {
    /**
     * Each instance has its own logger, and every message includes the package name, so log lines
     * from concurrent requests can be told apart.
     */
    private final Logger logger = new Logger("PredictOnDevice", "CallbackWrapper");
    private final IPredictOnDeviceCallbacks callbacks;
    private final String packageName;
    private final PredictOnDeviceOptions options;

    public PredictOnDeviceCallbackWrapper(Context context, IPredictOnDeviceCallbacks callbacks,
                                          String packageName, PredictOnDeviceOptions options) {
        this.callbacks = callbacks;
        this.packageName = packageName;
        this.options = options;
    }

    public PredictOnDeviceOptions getSmartReplyOptions() {
        // Returns the options object given to the constructor, not a copy.
        return options;
    }

    public void onModelLoaded(Status status) throws RemoteException {
        // Logs before forwarding, so the line is written even when the remote call then fails.
        logger.v("onModelLoaded(%s) for %s", status, packageName);
        callbacks.onModelLoaded(status);
    }

    public void onSmartReplied(Status status, SmartReplyResult result) throws RemoteException {
        logger.v("onSmartReplied(%s) for %s", status, packageName);
        callbacks.onSmartReplied(status, result);
    }

    public void onModelUnloaded(Status status) throws RemoteException {
        logger.v("onModelUnloaded(%s) for %s", status, packageName);
        callbacks.onModelUnloaded(status);
    }
}
