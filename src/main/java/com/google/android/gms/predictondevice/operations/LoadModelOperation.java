/*
 * Loads a prediction engine on a worker thread and reports the outcome through the callback
 * wrapper. run picks the engine from the string returned by the options' zzg(), turns the boolean
 * from that engine's zzj() into a success or internal-error status, and hands that status to
 * onModelLoaded. error sends a caller-chosen status to the same callback.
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
 * Operation that loads the models.
 */
public final class LoadModelOperation extends AbstractOperation {
  private final Logger logger = new Logger("PredictOnDevice", "LoadModelOperation");
  private final PredictOnDeviceCallbackWrapper callbackWrapper;
  private final Context context;

  public LoadModelOperation(
      Context context,
      PredictOnDeviceCallbackWrapper callbackWrapper) {
    this.callbackWrapper = callbackWrapper;
    this.context = context;
  }

  @Override
  public final void run() {
    logger.v("start()");
    try {
      logger.v("create model ");
      Status status;
      zza engine;
      // Only the exact string "hobbes" selects zzc; any other value falls back to zzb.
      if (callbackWrapper.getSmartReplyOptions().zzg().equals("hobbes")) {
        engine = SingletonBinder.getInstance(context, zzc.class);
      } else {
        engine = SingletonBinder.getInstance(context, zzb.class);
      }
      if (engine.zzj()) {
        status = Status.RESULT_SUCCESS;
      } else {
        status = Status.RESULT_INTERNAL_ERROR;
      }
      callbackWrapper.onModelLoaded(status);
    } catch (RemoteException e) {
      // run cannot throw a checked exception, so a failed callback delivery is stored in the base
      // class for a later throwRemoteException call, and the end log line is still written.
      catchRemoteException(e);
    }
    logger.v("end()");
  }

  @Override
  public final void error(Status status) throws RemoteException {
    callbackWrapper.onModelLoaded(status);
  }
}
