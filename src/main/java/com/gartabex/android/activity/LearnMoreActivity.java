/*
 * Hosts LearnMoreFragment in the support layout; system back and the action bar home button both
 * close the screen with the same slide-close animation.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.LearnMoreFragment;

public class LearnMoreActivity extends BaseActivity {

	/**
	 * Package.toString() starts with "package ", so the tag reads "package
	 * com.gartabex.android.activity.FRAGMENT_TAG_SUPPORT".
	 */
	private static final String FRAGMENT_TAG_SUPPORT = LearnMoreActivity.class.getPackage() + ".FRAGMENT_TAG_SUPPORT";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAppTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		addFragmentIfNeeded(R.id.fragment_container, LearnMoreFragment.newInstance(), FRAGMENT_TAG_SUPPORT);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called right after finishing so the slide-close pair replaces the default exit
		// animation.
		overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
	        // Home is consumed here by finishing; every other item goes to the base handling.
	        case android.R.id.home:
	            this.finish();
	            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
	            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
}
