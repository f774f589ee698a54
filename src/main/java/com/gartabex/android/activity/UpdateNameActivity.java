/*
 * Calls setAppTheme before super.onCreate, inflates activity_update_name, and adds
 * UpdateNameFragment to root_view under the fragment's own TAG.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.UpdateNameFragment;

/**
 * Activity which hosts the update name screen.
 */
public class UpdateNameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);
        addFragmentIfNeeded(R.id.root_view, UpdateNameFragment.getInstance(), UpdateNameFragment.TAG);
    }

}
