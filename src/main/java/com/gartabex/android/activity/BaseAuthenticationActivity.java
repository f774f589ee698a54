package com.gartabex.android.activity;

import android.support.v4.app.Fragment;

import com.gartabex.data.User;

/**
 * Base of the landing, login and register screens, which are shown while logged out.
 */
public class BaseAuthenticationActivity extends BaseActivity {

    protected Fragment baseAuthenticationFragment;

    @Override
    public void onLoggedOut(User user, int reason) {
        // already on the logged-out path: stay here
    }
}
