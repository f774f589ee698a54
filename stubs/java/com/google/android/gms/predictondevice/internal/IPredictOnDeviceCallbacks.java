// Stand-in for predict-on-device's client callback interface.
package com.google.android.gms.predictondevice.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.predictondevice.SmartReplyResult;

public interface IPredictOnDeviceCallbacks extends IInterface {
    void onModelLoaded(Status status) throws RemoteException;

    void onSmartReplied(Status status, SmartReplyResult result) throws RemoteException;

    void onModelUnloaded(Status status) throws RemoteException;
}
