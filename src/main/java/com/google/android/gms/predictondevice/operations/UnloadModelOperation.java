/*
 * Releases the selected prediction engine on a worker thread and confirms the release through the
 * callback wrapper. The engine choice mirrors the other operations: "hobbes" from zzg() picks zzc,
 * and anything else picks zzb.
 */
package com.google.android.gms.predictondevice.operations;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.predictondevice.jni.zza;
import com.google.android.gms.predictondevice.jni.zzb;
import com.google.android.gms.predictondevice.jni.zzc;
import com.google.android.gms.predictondevice.utils.PredictOnDeviceCallbackWrapper;
import com.google.android.gms.predictondevice.utils.SingletonBinder;

/**
 * Operation that unloads models.
 */
public final class UnloadModelOperation extends AbstractOperation {
  private final Logger logger = new Logger("PredictOnDevice", "UnloadModelOperation");
  private final Context context;
  private final PredictOnDeviceCallbackWrapper callbackWrapper;

  public UnloadModelOperation(Context context, PredictOnDeviceCallbackWrapper callbackWrapper) {
    this.context = context;
    this.callbackWrapper = callbackWrapper;
  }

  @Override
  public final void run() {
    logger.v("start()");
    zza engine;
    if (callbackWrapper.getSmartReplyOptions().zzg().equals("hobbes")) {
      engine = SingletonBinder.getInstance(context, zzc.class);
    } else {
      engine = SingletonBinder.getInstance(context, zzb.class);
    }
    // zzk runs outside the try block and its outcome is not inspected, so onModelUnloaded always
    // reports success once zzk returns.
    engine.zzk();
    try {
      callbackWrapper.onModelUnloaded(Status.RESULT_SUCCESS);
    } catch (RemoteException e) {
      // Only the callback delivery can raise RemoteException here; it is stored for
      // throwRemoteException.
      catchRemoteException(e);
    }
    logger.v("end()");
  }

  @Override
  public final void error(Status status) throws RemoteException {
    callbackWrapper.onModelUnloaded(status);
  }
}
