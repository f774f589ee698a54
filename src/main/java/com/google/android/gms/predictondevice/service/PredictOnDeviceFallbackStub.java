/*
 * Receives binder calls for loading, unloading and smart replies and turns each into an operation
 * run on the service's executor. Each method therefore returns before any work is done, and
 * results reach the client only through its callbacks. Every call gets a fresh
 * PredictOnDeviceCallbackWrapper built from the service, the client callbacks, the service's own
 * package name and the request options; the options later decide which engine the operation uses.
 * Both the stub and its operations use the service as their Context.
 */
package com.google.android.gms.predictondevice.service;

import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.predictondevice.ReplyContextElement;
import com.google.android.gms.predictondevice.ReplyParams;
import com.google.android.gms.predictondevice.internal.IPredictOnDeviceCallbacks;
import com.google.android.gms.predictondevice.internal.PredictOnDeviceOptions;
import com.google.android.gms.predictondevice.internal.zzc;
import com.google.android.gms.predictondevice.operations.LoadModelOperation;
import com.google.android.gms.predictondevice.operations.SmartReplyOperation;
import com.google.android.gms.predictondevice.operations.UnloadModelOperation;
import com.google.android.gms.predictondevice.utils.PredictOnDeviceCallbackWrapper;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Binder stub that runs predict-on-device requests as operations on an executor.
 */
public class PredictOnDeviceFallbackStub extends zzc {
  private final Logger logger = new Logger("PredictOnDevice", "Stub");

  private final PredictOnDeviceFallbackService service;
  private final ExecutorService executor;

  public PredictOnDeviceFallbackStub(PredictOnDeviceFallbackService service,
      ExecutorService executor) {
    this.service = service;
    this.executor = executor;
  }

  @Override
  public void loadModel(IPredictOnDeviceCallbacks callbacks, PredictOnDeviceOptions options) {
    logger.v("loadModel");
    // The package name comes from the service, not from the calling client.
    PredictOnDeviceCallbackWrapper callbackWrapper =
        new PredictOnDeviceCallbackWrapper(
            service,
            callbacks,
            service.getPackageName(),
            options);
    LoadModelOperation loadModelOperation =
        new LoadModelOperation(service, callbackWrapper);
    // The Future returned by submit is not kept, so the operation cannot be cancelled or awaited
    // from here.
    executor.submit(loadModelOperation);
  }

  @Override
  public void smartReply(IPredictOnDeviceCallbacks callbacks, List<ReplyContextElement> list,
      ReplyParams params, PredictOnDeviceOptions options) {
    logger.v("smartReply");
    PredictOnDeviceCallbackWrapper callbackWrapper =
        new PredictOnDeviceCallbackWrapper(
            service,
            callbacks,
            service.getPackageName(),
            options);
    // The conversation list and params are passed through unchanged; SmartReplyOperation handles a
    // null or empty list itself.
    SmartReplyOperation smartReplyOperation =
        new SmartReplyOperation(
            service, callbackWrapper, list, params);
    executor.submit(smartReplyOperation);
  }

  @Override
  public void unloadModel(IPredictOnDeviceCallbacks callbacks, PredictOnDeviceOptions options) {
    logger.v("unloadModel");
    PredictOnDeviceCallbackWrapper callbackWrapper =
        new PredictOnDeviceCallbackWrapper(
            service,
            callbacks,
            service.getPackageName(),
            options);
    UnloadModelOperation unloadModelOperation =
        new UnloadModelOperation(service, callbackWrapper);
    // The unload is queued behind any operations already submitted, and whether it can run
    // alongside them depends on the executor.
    executor.submit(unloadModelOperation);
  }

  @Override
  public void reportUserReply(List<ReplyContextElement> list, ReplyContextElement element,
      PredictOnDeviceOptions options) {
    // Only logged; user replies are not processed here.
    logger.v("reportUserReply");
  }
}
