package com.gartabex.ads;

import android.app.Activity;
import android.content.Context;

/** What an earning SDK needs from the screen that asked for it. */
public interface EarningCookie {

    Context getContext();

    Activity getActivity();
}
