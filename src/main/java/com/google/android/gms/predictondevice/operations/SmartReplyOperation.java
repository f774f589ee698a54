/*
 * Produces smart-reply suggestions for a conversation on a worker thread and delivers them through
 * the callback wrapper. run returns early on an empty conversation. Otherwise it selects an engine
 * the same way the load and unload operations do, requires zzj() to return true, and passes the
 * conversation and reply parameters to the engine's zzb. Each path in run makes exactly one
 * onSmartReplied call unless that call itself throws.
 */
package com.google.android.gms.predictondevice.operations;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.predictondevice.ReplyContextElement;
import com.google.android.gms.predictondevice.ReplyParams;
import com.google.android.gms.predictondevice.SmartReplyResult;
import com.google.android.gms.predictondevice.jni.zza;
import com.google.android.gms.predictondevice.jni.zzb;
import com.google.android.gms.predictondevice.jni.zzc;
import com.google.android.gms.predictondevice.utils.PredictOnDeviceCallbackWrapper;
import com.google.android.gms.predictondevice.utils.SingletonBinder;

import java.util.List;

/**
 * Operation that predicts the most probable answers for a conversation.
 */
public final class SmartReplyOperation extends AbstractOperation {
  private final Logger logger = new Logger("PredictOnDevice", "SmartReplyOperation");
  private final PredictOnDeviceCallbackWrapper callbackWrapper;
  private final List<ReplyContextElement> replyContext;
  private final ReplyParams replyParams;
  private final Context context;

  public SmartReplyOperation(
      Context context,
      PredictOnDeviceCallbackWrapper callbackWrapper, List<ReplyContextElement> replyContext,
      ReplyParams replyParams) {
    this.callbackWrapper = callbackWrapper;
    this.replyContext = replyContext;
    this.replyParams = replyParams;
    this.context = context;
  }

  @Override
  public final void run() {
    try {
      // A null or empty conversation is answered as a success with an empty SmartReplyResult,
      // without touching the engine; this return also skips the start and end log lines.
      if (this.replyContext == null || this.replyContext.isEmpty()) {
        callbackWrapper.onSmartReplied(Status.RESULT_SUCCESS, new SmartReplyResult());
        return;
      }
      logger.v("start()");
      logger.v(callbackWrapper.getSmartReplyOptions().zzg());
      zza engine;
      if (callbackWrapper.getSmartReplyOptions().zzg().equals("hobbes")) {
        engine = SingletonBinder.getInstance(context, zzc.class);
      } else {
        engine = SingletonBinder.getInstance(context, zzb.class);
      }
      // When zzj() returns false the client still gets a result object, an empty one with an
      // internal-error status, so it never receives null on this path.
      if (!engine.zzj()) {
        callbackWrapper.onSmartReplied(Status.RESULT_INTERNAL_ERROR, new SmartReplyResult());
        return;
      }
      SmartReplyResult smartReplyResult = engine.zzb(this.replyContext, this.replyParams);
      callbackWrapper.onSmartReplied(Status.RESULT_SUCCESS, smartReplyResult);
    } catch (RemoteException e) {
      // The exception is kept for throwRemoteException instead of propagating, since run cannot
      // declare it.
      catchRemoteException(e);
    }
    logger.v("end()");
  }

  @Override
  public final void error(Status status) throws RemoteException {
    // Unlike the failure paths in run, this path reports a null result rather than an empty
    // SmartReplyResult.
    callbackWrapper.onSmartReplied(status, null);
  }
}
