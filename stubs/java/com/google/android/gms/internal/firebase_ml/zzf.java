// Stand-in for ML Kit's internal executor provider: zza().zza(n) gives a pool of n threads.
package com.google.android.gms.internal.firebase_ml;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class zzf {
    private static final zzf INSTANCE = new zzf();

    public static zzf zza() {
        return INSTANCE;
    }

    public ExecutorService zza(int threads) {
        return Executors.newFixedThreadPool(threads);
    }
}
