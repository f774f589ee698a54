/*
 * Shows contact search by inflating its layout and placing SearchContactFragment in the root view
 * under the tag "SearchContactFragment".
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.SearchContactFragment;

/**
 * Activity class responsible for displaying {@link SearchContactFragment}.
 */
public class SearchContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contacts);

        addFragmentIfNeeded(R.id.root_view, SearchContactFragment.getInstance(), "SearchContactFragment");
    }

}
