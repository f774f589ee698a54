/*
 * Entry screen shown before sign-in: it applies the app theme, colors the status bar on newer
 * devices, hosts AnimatedLandingPageFragment and hides the action bar. onLoggedOut adds only a
 * debug log of the reason after the base handling.
 */
package com.gartabex.android.activity;

import android.os.Build;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.fragment.AnimatedLandingPageFragment;
import com.gartabex.data.User;
import com.gartabex.util.Logger;

public class LandingPageActivity extends BaseAuthenticationActivity {

	private static final String FRAGMENT_TAG_LANDING_PAGE = "com.gartabex.android.activity.FRAGMENT_TAG_LANDING_PAGE";

	private static final String TAG = LandingPageActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the window and inflated
		// views use it.
		setAppTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing_page);

		// setStatusBarColor exists only from API 21, so older devices keep their default bar
		// color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.next_plus_color_dark));
		}
		// The result is kept in the base class field baseAuthenticationFragment.
		baseAuthenticationFragment = addFragmentIfNeeded(R.id.layout_fragment_container, AnimatedLandingPageFragment.newInstance(), FRAGMENT_TAG_LANDING_PAGE);
		setHomeButtonVisibility(false, false);
		// The action bar can be absent, hence the null check before hiding it.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}

	@Override
	public void onLoggedOut(User user, int reason) {
		super.onLoggedOut(user, reason);
		Logger.debug(TAG, "onLoggedOut(): reason = " + reason);
	}
}
