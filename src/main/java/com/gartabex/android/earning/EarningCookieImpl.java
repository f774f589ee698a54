package com.gartabex.android.earning;

import android.app.Activity;
import android.content.Context;

import com.gartabex.ads.EarningCookie;

/** Carries the application context and the asking activity to an earning SDK. */
public class EarningCookieImpl implements EarningCookie {

    private final Context context;
    private final Activity activity;

    public EarningCookieImpl(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
