package com.gartabex.android.mvno;

import android.content.Context;

import com.gartabex.mvno.MvnoWrapper;

/**
 * Platform side of the MVNO (GartabexGo SIM) service; the service needs nothing from the device
 * beyond what Storage and MvnoUtil read.
 */
public class AndroidMvnoWrapper implements MvnoWrapper {

    public AndroidMvnoWrapper(Context context) {
    }

    @Override
    public void destroy() {
    }
}
