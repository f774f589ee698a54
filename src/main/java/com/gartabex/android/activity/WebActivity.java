/*
 * Hosts WebFragment in fragment_container and passes it a title resource id and a URL read from
 * the launching intent.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.WebFragment;

public class WebActivity extends BaseActivity
{
    private static final String FRAGMENT_TAG_WEB = WebActivity.class.getPackage() + ".FRAGMENT_TAG_WEB";

    /**
     * Keys resolve to "package com.gartabex.android.activity.EXTRA_TITLE" and similar, so callers
     * must use these constants rather than literal strings.
     */
    public static final String EXTRA_TITLE = WebActivity.class.getPackage() + ".EXTRA_TITLE";
    public static final String EXTRA_WEB_URL = WebActivity.class.getPackage() + ".EXTRA_WEB_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // EXTRA_TITLE holds an int string-resource id and defaults to app_name when absent. A
        // missing EXTRA_WEB_URL reaches the fragment as null.
        addFragmentIfNeeded(R.id.fragment_container,
                WebFragment.newInstance(getIntent().getIntExtra(EXTRA_TITLE, R.string.app_name), getIntent().getStringExtra(EXTRA_WEB_URL)), FRAGMENT_TAG_WEB);

    }
}
