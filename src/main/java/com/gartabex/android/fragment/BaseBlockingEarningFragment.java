/*
 * Extends the blocking fragment so that, once its view exists, the ads service starts earning with
 * a cookie built from the application context and the host activity.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.gartabex.android.earning.EarningCookieImpl;

public class BaseBlockingEarningFragment extends BaseBlockingFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), false);
    }
}
