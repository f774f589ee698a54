/*
 * Starts ad earning once the fragment's view exists: it builds an EarningCookieImpl from the
 * activity and its application context and hands it to the ads service's initEarning with false.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.gartabex.android.earning.EarningCookieImpl;

public class BaseEarningFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creating earning cookie
        EarningCookieImpl earningCookie = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
        gartaBexAPI.getAdsService().initEarning(earningCookie, false);
    }


}
