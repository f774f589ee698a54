// Stand-in for the Cuebiq location SDK: records whether collection is enabled, collects nothing.
package com.cuebiq.cuebiqsdk;

import android.content.Context;

public final class CuebiqSDK {
    static boolean collectionEnabled;

    private CuebiqSDK() {
    }

    public static void enableSDKCollection(Context context) {
        collectionEnabled = true;
    }

    public static void disableSDKCollection(Context context) {
        collectionEnabled = false;
    }
}
