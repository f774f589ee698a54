package com.gartabex.android.ads;

import android.content.Context;

/**
 * What an interstitial request needs: a context and the ad unit to fill.
 */
public class AdCookie {

    private final Context context;
    private final String adUnitId;

    public AdCookie(Context context, String adUnitId, Object extras) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public Context getContext() {
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
