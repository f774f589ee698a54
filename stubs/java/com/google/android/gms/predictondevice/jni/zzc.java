// Stand-in for predict-on-device's "hobbes" smart reply engine (see zza).
package com.google.android.gms.predictondevice.jni;

import android.content.Context;

public class zzc extends zza {
    public zzc(Context context) {
        super(context);
    }
}
