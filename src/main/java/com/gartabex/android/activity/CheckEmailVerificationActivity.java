/*
 * Hosts email verification for an authentication token passed as an extra. onCreate reads the
 * token and a removal flag, then uses a remote config switch to pick either the code-entry
 * fragment or the plain verification fragment. Both go into root_view under the same tag.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.CheckEmailCodeVerificationFragment;
import com.gartabex.android.fragment.CheckEmailVerificationFragment;

/**
 * Verify the user
 */
public class CheckEmailVerificationActivity extends BaseActivity {

    public static final String AUTHENTICATION_BUNDLE_KEY = "com.gartabex.android.AUTHENTICATION";
    public static final String AUTHENTICATION_BUNDLE_ALLOW_REMOVAL = "com.gartabex.android.AUTHENTICATION_BUNDLE_ALLOW_REMOVAL";

    /**
     * Puts only the token extra, so onCreate falls back to true for the removal flag.
     */
    public static void startActivity(Context context, String authentication) {
        Intent intent = new Intent(context, CheckEmailVerificationActivity.class);
        intent.putExtra(AUTHENTICATION_BUNDLE_KEY, authentication);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_verification);

        // getExtras() must not be null here; launches through startActivity always carry the token
        // extra.
        String authenticationToken = getIntent().getExtras().getString(AUTHENTICATION_BUNDLE_KEY);
        boolean allowRemoval = getIntent().getExtras().getBoolean(AUTHENTICATION_BUNDLE_ALLOW_REMOVAL, true);

        // Both fragments share one tag, so addFragmentIfNeeded sees a single slot whichever branch
        // runs.
        if (gartaBexAPI.getFirebaseConfigService().isEmailCodeEnabled()) {
            addFragmentIfNeeded(R.id.root_view,
                    CheckEmailCodeVerificationFragment.newInstance(authenticationToken, allowRemoval), "CheckEmailVerificationFragment");
        } else {
            addFragmentIfNeeded(R.id.root_view,
                    CheckEmailVerificationFragment.newInstance(authenticationToken, allowRemoval), "CheckEmailVerificationFragment");
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen directly and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
