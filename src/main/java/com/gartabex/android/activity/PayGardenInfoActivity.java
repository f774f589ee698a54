/*
 * Shows the gift card exchange information screen: the app theme is applied before super.onCreate,
 * then PayGardenInfoFragment is added to the content view unless a relogin is needed.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.PayGardenInfoFragment;

/**
 * Hosts the gift card exchange information (PayGardenInfoFragment).
 */
public class PayGardenInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, PayGardenInfoFragment.getInstance(), "PayGardenInfoFragment");
    }
}
