package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.GartabexGoResendCodeFragment;

/**
 * Hosts the screen that asks for the SIM activation code to be sent again, opened from the
 * activation screen.
 */
public class GartabexGoResendCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        addFragmentIfNeeded(android.R.id.content, GartabexGoResendCodeFragment.newInstance(), "GartabexGoResendCodeFragment");
    }
}
