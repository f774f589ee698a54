/*
 * Hosts LogOutFragment, and makes back navigate up to the declared parent activity with a
 * slide-close animation instead of the default back behavior.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.gartabex.android.R;
import com.gartabex.android.fragment.LogOutFragment;

public class LogoutActivtity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAppTheme();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_logout);

		addFragmentIfNeeded(R.id.root_layout, LogOutFragment.newInstance(), LogOutFragment.TAG);
	}
	
	@Override
    public void onBackPressed() {
        // super.onBackPressed is not called; leaving goes through up-navigation to the parent
        // Intent.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
		overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
	}
}
