/*
 * Shows InitialApnSettingsFragment first, then replaces it with ApnSettingsFragment under the same
 * tag when the coordinator's callApnSettings is invoked.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.fragment.ApnSettingsFragment;
import com.gartabex.android.fragment.InitialApnSettingsFragment;
import com.gartabex.android.interfaces.ApnSettingCoordinatorInterface;

/**
 * APN set-up for the GartabexGo SIM: the instructions first, then the APN values once the system
 * APN screen returns.
 */
public class ApnSettingsActivity extends BaseActivity implements ApnSettingCoordinatorInterface {

    private static final String FRAGMENT_TAG = "ApnSettingsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        // When this sends the user to the splash screen, no fragment is added.
        if (isRelogNeeded()) {
            return;
        }
        // Both fragments share one tag, so a re-created activity finds whichever of the two is
        // present and adds nothing.
        addFragmentIfNeeded(android.R.id.content, InitialApnSettingsFragment.getInstance(), FRAGMENT_TAG);
    }

    @Override
    public void callApnSettings() {
        // commitAllowingStateLoss lets the swap go through even after state is saved, though that
        // swap is then missing from the saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ApnSettingsFragment.getInstance(), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }
}
