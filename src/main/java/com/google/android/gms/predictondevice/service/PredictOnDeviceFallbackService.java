/*
 * Android service that hands out predict-on-device stubs and owns the state they share. onBind
 * returns a broker only for the START action, and each getService call on that broker creates a
 * new stub bound to this service and its executor. The service is also the SingletonHost that
 * operations reach through their Context, so all stubs and operations share one SingletonBinder,
 * whose destroy() is called in onDestroy.
 */
package com.google.android.gms.predictondevice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.common.internal.FallbackServiceBroker;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.internal.firebase_ml.zzf;
import com.google.android.gms.predictondevice.utils.SingletonBinder;
import com.google.android.gms.predictondevice.utils.SingletonHost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Service that serves predict-on-device requests through a fallback service broker.
 */
public class PredictOnDeviceFallbackService extends Service implements SingletonHost {
  private static final Logger logger = new Logger("PredictOnDevice", "FallbackService");
  private final AtomicReference<SingletonBinder> singletonBinderRef = new AtomicReference<>();
  private ExecutorService executor;

  public PredictOnDeviceFallbackService() {
    // The executor comes from a library factory; every stub created by this service submits its
    // operations to it.
    this.executor = zzf.zza().zza(9);
  }

  @Override
  public synchronized IBinder onBind(Intent intent) {
    String action = intent.getAction();
    logger.v("onBind(%s)", action);
    // Any other action gets a null binder, so the bind is refused.
    if ("com.google.android.gms.predictondevice.service.START".equals(action)) {
      return new ServiceBroker().asBinder();
    }
    return null;
  }

  @Override
  public void onDestroy() {
    // If no operation ever asked for the binder, there is nothing to destroy.
    if (singletonBinderRef.get() != null) {
      singletonBinderRef.get().destroy();
    }
  }

  @Override
  public SingletonBinder getSingletonBinder() {
    // The binder, and with it both engine instances, is created lazily on first use and then
    // reused for the rest of the service's lifetime.
    if (singletonBinderRef.get() == null) {
      singletonBinderRef.set(new SingletonBinder(this));
    }

    return singletonBinderRef.get();
  }

  @VisibleForTesting
  public void setSingletonBinder(SingletonBinder singletonBinder) {
    this.singletonBinderRef.set(singletonBinder);
  }

  @VisibleForTesting
  public void setExecutor(ExecutorService executor) {
    // The executor field is read each time getService builds a stub, so a replacement only affects
    // stubs created afterwards.
    this.executor = executor;
  }

  final class ServiceBroker extends FallbackServiceBroker {
    protected ServiceBroker() {
    }

    @Override
    public final void getService(IGmsCallbacks callbacks, GetServiceRequest request)
        throws RemoteException {
      // Requests without extra arguments are rejected with an exception rather than a callback.
      // Otherwise the stub binder is returned with status code 0 through onPostInitComplete.
      if (request.getExtraArgs() == null) {
        throw new IllegalArgumentException("ExtraArgs is null.");
      } else {
        logger.v("getService()");
        callbacks.onPostInitComplete(
            0,
            (new PredictOnDeviceFallbackStub(PredictOnDeviceFallbackService.this, executor))
                .asBinder(),
            null);
      }
    }
  }
}
