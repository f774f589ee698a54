/*
 * Hosts SettingsFragment and decides how the screen closes. Back and home leave with the closing
 * slide animation, and a logout finishes the screen. Back instead ends the whole process when the
 * fragment reports that the app must restart.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.SettingsFragment;
import com.gartabex.data.User;
import com.gartabex.util.Logger;

/**
 * The activity responsible to display all application settings.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Built from SettingsFragment's class name and used both as the log tag and as the fragment
     * tag.
     */
    private static final String TAG = SettingsFragment.class.getName();
    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        fragment = SettingsFragment.newInstance();
        addFragmentIfNeeded(R.id.settings_container, fragment, TAG);
    }

    @Override
    public void onBackPressed() {
        // killProcess ends the app's own process at once, so nothing after it, such as the back
        // animation, runs.
        if (fragment.isShouldRestartApp()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
        }
    }

    @Override
    public void onLoggedOut(User user, int reason) {
        Logger.debug(TAG, "onLoggedOut");
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            // Returning true consumes the home press so super does not handle it too.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
