/*
 * Shows the registration screen by placing RegisterFragment in the fragment container. It checks
 * the launching intent for a push flag, logs an analytics tap event when the flag is set, and
 * passes the flag to the fragment. It also flattens and restyles the action bar and clears the
 * fresh-install notification.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.RegisterFragment;

/**
 * Activity class responsible for displaying the RegisterFragment.
 */
public class RegisterActivity extends BaseAuthenticationActivity {

    private static final String FRAGMENT_TAG_REGISTER = "com.gartabex.android.activity.FRAGMENT_TAG_REGISTER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Stays false when there is no intent or the extra is absent.
        boolean isFromPush = false;

        Intent intent = getIntent();
        if (intent != null) {
            isFromPush = intent.getBooleanExtra("com.gogii.gartabex.IS_FROM_PUSH", false);
            if (isFromPush) {
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("localNotificationSignupTap", null);
            }
        }

        baseAuthenticationFragment = addFragmentIfNeeded(R.id.layout_fragment_container, RegisterFragment.newInstance(isFromPush), FRAGMENT_TAG_REGISTER);

        setHomeButtonVisibility(false, true);

        // getSupportActionBar can return null; any exception here is printed and onCreate carries
        // on.
        try {
            getSupportActionBar().setElevation(0f);
            getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.action_bar_background));
        } catch (Exception e) {
            e.printStackTrace();
        }

        gartaBexAPI.getNotificationHandler().clearFreshInstallNotification();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen with the closing slide animation, and the item is still passed on
        // to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
        }
        return super.onOptionsItemSelected(item);
    }
}
