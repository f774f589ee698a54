// Stand-in for MoPub's app-open conversion tracker: reports nothing.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {
    public MoPubConversionTracker(Context context) {
    }

    public void reportAppOpen() {
    }
}
