// Stand-in for predict-on-device's default smart reply engine (see zza).
package com.google.android.gms.predictondevice.jni;

import android.content.Context;

public class zzb extends zza {
    public zzb(Context context) {
        super(context);
    }
}
