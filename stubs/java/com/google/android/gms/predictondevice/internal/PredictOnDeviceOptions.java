// Stand-in for predict-on-device's request options; zzg() names the engine ("hobbes" or other).
package com.google.android.gms.predictondevice.internal;

public class PredictOnDeviceOptions {
    private final String engine;

    public PredictOnDeviceOptions(String engine) {
        this.engine = engine;
    }

    public String zzg() {
        return engine;
    }
}
