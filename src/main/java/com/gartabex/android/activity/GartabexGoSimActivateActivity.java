package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.GartabexGoSimActivateFragment;

/**
 * Hosts the SIM activation screen; finishes with RESULT_OK once the code is redeemed.
 */
public class GartabexGoSimActivateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, GartabexGoSimActivateFragment.newInstance(null), "GartabexGoSimActivateFragment");
    }
}
