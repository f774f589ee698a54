/*
 * Hosts the change password screen: sets the app theme before base setup and layout, then passes a
 * ChangePasswordFragment to addFragmentIfNeeded for root_view under a fixed tag.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ChangePasswordFragment;

public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        addFragmentIfNeeded(R.id.root_view, ChangePasswordFragment.getInstance(), "ChangePasswordFragment");

    }
}
