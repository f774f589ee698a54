/*
 * Hosts the block list: sets the app theme before base setup and layout, then passes a new
 * BlockListFragment under its TAG to addFragmentIfNeeded.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.BlockListFragment;

public class BlockListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_list);

        addFragmentIfNeeded(R.id.layout_fragment_container, BlockListFragment.newInstance(), BlockListFragment.TAG);
    }
}
