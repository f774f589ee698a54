/*
 * Hosts a RecoverPasswordFragment in the root layout, passing it the USERNAME extra when the
 * launching intent carries one.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.RecoverPasswordFragment;

public class PasswordRecoverActivity extends BaseActivity {
    public static final String USERNAME = "com.gartabex.gartabex.USERNAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_recovery_layout);
        // Without extras or a USERNAME string, the fragment is created with no username.
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getString(USERNAME) != null) {
            addFragmentIfNeeded(R.id.root, RecoverPasswordFragment
                    .getInstance(getIntent().getExtras().getString(USERNAME)), "RecoverPasswordFragment");
        } else {
            addFragmentIfNeeded(R.id.root, RecoverPasswordFragment.getInstance()
                    , "RecoverPasswordFragment");
        }
        setHomeButtonVisibility(false, true);
    }
}
