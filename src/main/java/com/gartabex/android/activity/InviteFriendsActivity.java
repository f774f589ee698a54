/*
 * Hosts InviteFriendsFragment, configured from intent extras: an incentive flag that defaults to
 * false, the invitation type, and an analytics screen name that defaults to "InviteFriends". When
 * a relog is needed it returns before setting up any layout.
 */
package com.gartabex.android.activity;

import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.InviteFriendsFragment;

public class InviteFriendsActivity extends BaseActivity {

    public static final String BUNDLE_INVITATION_TYPE = "com.gartabex.android.INVITATION_TYPE";
    public static final String BUNDLE_INCENTIVIZE = "com.gartabex.android.INCENTIVIZE";
    public static final String BUNDLE_ANALYTICS_SCREEN_NAME = "com.gartabex.android.ANALYTICS_SCREEN_NAME";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        setAppTheme();

        super.onCreate(savedInstanceState);

        if (isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_invite_friends);

        final String analyticsName;
        // hasExtra checks only the key, so a key present with a null value passes null rather than
        // the default.
        if (getIntent().hasExtra(BUNDLE_ANALYTICS_SCREEN_NAME)) {
            analyticsName = getIntent().getStringExtra(BUNDLE_ANALYTICS_SCREEN_NAME);
        } else {
            analyticsName = "InviteFriends";
        }

        // The helper's return value is not kept, since nothing else here uses the fragment.
        addFragmentIfNeeded(R.id.layout_fragment_container,
                InviteFriendsFragment.getInstance(getIntent().getBooleanExtra(BUNDLE_INCENTIVIZE, false),
                        getIntent().getStringExtra(BUNDLE_INVITATION_TYPE), analyticsName), InviteFriendsFragment.TAG);
        getSupportActionBar().setTitle(R.string.activity_title_invite_friends);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }
}
