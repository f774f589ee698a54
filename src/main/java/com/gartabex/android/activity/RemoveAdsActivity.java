/*
 * Shows the remove-ads screen: applies the app theme, inflates the layout, and places
 * RemoveAdsFragment in the root view under the tag "RemoveAdsFragment".
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.RemoveAdsFragment;

/**
 * Activity responsible for displaying RemoveAdsFragment.
 */
public class RemoveAdsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_ads);

        addFragmentIfNeeded(R.id.root_view, RemoveAdsFragment.getInstance(), "RemoveAdsFragment");
    }

}
