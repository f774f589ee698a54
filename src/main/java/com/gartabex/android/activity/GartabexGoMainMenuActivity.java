package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.GartabexGoMainMenuFragment;

/**
 * Hosts the GartabexGo (SIM plan) menu, opened by the np://npgomenu link.
 */
public class GartabexGoMainMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, GartabexGoMainMenuFragment.newInstance(), "GartabexGoMainMenuFragment");
    }
}
