/*
 * Shows FindUserFragment in the root layout, passing the search text from INTENT_SEARCH_CONSTRAINT
 * when the starting intent carries one.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.FindUserFragment;

/**
 * Find user activity
 */
public class FindUserActivity extends BaseActivity {

    public static final String INTENT_SEARCH_CONSTRAINT = "com.gartabex.android.INTENT_SEARCH_CONSTRAINT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiry_find_user);

        // Each level is null-checked because the intent may lack extras or the string; without it,
        // the fragment is created with no constraint.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(INTENT_SEARCH_CONSTRAINT) != null) {
            addFragmentIfNeeded(R.id.root_layout,
                    FindUserFragment.getInstance(getIntent().getExtras().getString(INTENT_SEARCH_CONSTRAINT)),
                    FindUserFragment.TAG);
        } else {
            addFragmentIfNeeded(R.id.root_layout, FindUserFragment.getInstance(), FindUserFragment.TAG);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When started for a result, the caller receives RESULT_CANCELED on back.
        if (getCallingActivity() != null) {
            setResult(RESULT_CANCELED);
            finish();
        }
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The home button finishes with the closing slide without going through onBackPressed,
            // so the explicit cancel result is not set here.
            case android.R.id.home:
                finish();
                this.overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
