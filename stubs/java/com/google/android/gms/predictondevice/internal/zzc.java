// Stand-in for predict-on-device's service binder stub: the calls a client makes on the service.
// The binder is local, so a client in this process gets the stub itself from queryLocalInterface.
package com.google.android.gms.predictondevice.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.predictondevice.ReplyContextElement;
import com.google.android.gms.predictondevice.ReplyParams;

import java.util.List;

public abstract class zzc extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.google.android.gms.predictondevice.internal.IPredictOnDevice";

    public zzc() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract void loadModel(IPredictOnDeviceCallbacks callbacks, PredictOnDeviceOptions options);

    public abstract void smartReply(IPredictOnDeviceCallbacks callbacks, List<ReplyContextElement> context,
                                    ReplyParams params, PredictOnDeviceOptions options);

    public abstract void unloadModel(IPredictOnDeviceCallbacks callbacks, PredictOnDeviceOptions options);

    public abstract void reportUserReply(List<ReplyContextElement> context, ReplyContextElement reply,
                                         PredictOnDeviceOptions options);
}
