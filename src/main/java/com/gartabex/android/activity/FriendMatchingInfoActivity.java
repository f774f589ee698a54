package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.FriendMatchingInfoFragment;

/**
 * A activity to display friend matching information. It is a wrapper activity, and all is done
 * through FriendMatchingInfoFragment.
 */
public class FriendMatchingInfoActivity extends BaseActivity {

    /**
     * Friend matching bundle key
     */
    public static final String FRIEND_MATCHING_BUNDLE_VALUE = "com.gartabex.android.ADDRESS_VALUE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_verification);
        // Callers must start this activity with extras holding FRIEND_MATCHING_BUNDLE_VALUE. The
        // bundle is used directly, so missing extras throw a NullPointerException.
        Bundle bundle = getIntent().getExtras();
        FriendMatchingInfoFragment fragment = FriendMatchingInfoFragment.newInstance(bundle.getString(FRIEND_MATCHING_BUNDLE_VALUE));
        addFragmentIfNeeded(R.id.root_view, fragment, "FriendMatchingInfoFragment");
    }
}
