/*
 * Hosts phone verification: startActivity puts the authentication token into an extra, and
 * onCreate reads it back and passes it to a CheckPhoneVerificationFragment in root_view, reusing
 * the email verification layout.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.CheckPhoneVerificationFragment;

/**
 * Verify the user
 */
public class CheckPhoneVerificationActivity extends BaseActivity {

    /**
     * Same key string as the email verification screen's token key.
     */
    public static final String AUTHENTICATION_BUNDLE_KEY = "com.gartabex.android.AUTHENTICATION";

    public static void startActivity(Context context, String authentication) {
        Intent intent = new Intent(context, CheckPhoneVerificationActivity.class);
        intent.putExtra(AUTHENTICATION_BUNDLE_KEY, authentication);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_verification);

        // Throws if the intent has no extras at all; launches through startActivity always include
        // the token.
        String authenticationToken = getIntent().getExtras().getString(AUTHENTICATION_BUNDLE_KEY);

        addFragmentIfNeeded(R.id.root_view,
                CheckPhoneVerificationFragment.newInstance(authenticationToken), CheckPhoneVerificationFragment.TAG);
    }
}
