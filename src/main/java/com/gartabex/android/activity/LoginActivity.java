/*
 * Sign-in screen: reads an optional from-push flag plus username and platform extras, picks the
 * matching LoginFragment factory, styles the action bar and clears the fresh-install and logout
 * notifications. The home button closes the screen with a slide-close animation.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.LoginFragment;

public class LoginActivity extends BaseAuthenticationActivity {

	private static final String FRAGMENT_TAG_SIGN_IN = "com.gartabex.android.activity.FRAGMENT_TAG_SIGN_IN";
	public static final String EXTRA_LOGIN_USERNAME = "com.gartabex.android.activity.EXTRA_LOGIN_USERNAME";
	public static final String EXTRA_LOGIN_PLATFORM = "com.gartabex.android.activity.EXTRA_PLATFORM";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAppTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		boolean isFromPush = false;
        Intent intent = getIntent();
        if(intent != null) {
            // The push flag defaults to false; only when true is a login-tap analytics event sent,
            // with null parameters.
            isFromPush = intent.getBooleanExtra("com.gogii.gartabex.IS_FROM_PUSH", false);
            if(isFromPush) {
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                        .buildLogEvent("localNotificationLoginTap", null);
            }
        }

		String username = null;
		if(getIntent() != null && getIntent().getStringExtra(EXTRA_LOGIN_USERNAME) != null) {
			username = getIntent().getStringExtra(EXTRA_LOGIN_USERNAME);
		}

		String platform = null;
		if(getIntent() != null && getIntent().getStringExtra(EXTRA_LOGIN_PLATFORM) != null) {
			platform = getIntent().getStringExtra(EXTRA_LOGIN_PLATFORM);
		}


		LoginFragment fragmentToSet;
		// Three cases: username "a" with platform "p" uses the three-argument factory; username
		// "a" alone uses the two-argument one; no username uses only the push flag, even when a
		// platform is present.
		if(username != null && platform != null) {
			fragmentToSet =  LoginFragment.newInstance(username, platform, isFromPush);
		} else if(username != null) {
			fragmentToSet = LoginFragment.newInstance(username, isFromPush);
		} else{
			fragmentToSet = LoginFragment.newInstance(isFromPush);
		}

		baseAuthenticationFragment = addFragmentIfNeeded(R.id.layout_fragment_container, fragmentToSet, FRAGMENT_TAG_SIGN_IN);
		
		setHomeButtonVisibility(false, true);
		// Failures while styling the action bar, including a missing one, are printed and do not
		// stop the rest of onCreate.
		try{
			getSupportActionBar().setElevation(0);
			getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.action_bar_background));
		}catch (Exception e){
			e.printStackTrace();
		}
		// Both notifications are cleared once the login screen is up, whatever extras it received.
		gartaBexAPI.getNotificationHandler().clearFreshInstallNotification();
		gartaBexAPI.getNotificationHandler().clearLogoutNotification();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// After finishing, control falls through to the base method, whose return value is
			// passed back.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
