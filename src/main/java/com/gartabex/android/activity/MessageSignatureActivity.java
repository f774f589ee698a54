/*
 * Hosts MessageSignatureFragment and hands both system back and action bar home to it, so the
 * fragment decides when the screen may close.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.MessageSignatureFragment;

public class MessageSignatureActivity extends BaseActivity {

	private static String TAG = MessageSignatureActivity.class.getSimpleName();

	private MessageSignatureFragment messageSignatureFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAppTheme();
		setContentView(R.layout.activity_message_signature);
		messageSignatureFragment = MessageSignatureFragment.newInstance();
		// The field is replaced by the helper's return value, so later back calls go to the
		// fragment it returns rather than the one just built.
		messageSignatureFragment =
				addFragmentIfNeeded(R.id.layout_fragment_container, messageSignatureFragment, MessageSignatureFragment.TAG);
	}

	@Override
	public void onBackPressed() {
		// Default back, which finishes the screen, happens only when the fragment returns true;
		// false keeps the screen open.
		if (messageSignatureFragment.onBackPress()) {
			super.onBackPressed();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home is always consumed here and handed to the fragment, which decides what happens.
			messageSignatureFragment.onActionBarBackPress();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
