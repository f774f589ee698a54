/*
 * Hosts the user's profile screen and relays activity results to its fragment. onCreate keeps the
 * fragment that addFragmentIfNeeded returns, and onActivityResult passes each result on to it
 * after the superclass has seen it.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gartabex.android.fragment.UserProfileFragment;

/**
 * Hosts the user's own profile (UserProfileFragment).
 */
public class UserProfileActivity extends BaseActivity {

    /**
     * Set only in onCreate and left null when a relogin is needed, which is why onActivityResult
     * checks it before forwarding.
     */
    private Fragment userProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        if (isRelogNeeded()) {
            return;
        }
        userProfileFragment = addFragmentIfNeeded(android.R.id.content, UserProfileFragment.getInstance(), UserProfileFragment.TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts the camera and gallery through this activity.
        if (userProfileFragment != null) {
            userProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
