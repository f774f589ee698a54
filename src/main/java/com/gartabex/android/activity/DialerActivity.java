/*
 * Hosts a DialerFragment and forwards hardware volume presses to it. onCreate picks an
 * instant-call fragment when the intent carries INTENT_ADDRESS_TO_CALL, otherwise a plain dialer
 * seeded with a number from the extras or from a call, dial or view URI. The fragment must
 * implement DialerInterface, which is kept in dialerInterface for onKeyDown. Up and back both
 * close with the same slide transition.
 */
package com.gartabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.gartabex.android.R;
import com.gartabex.android.fragment.DialerFragment;
import com.gartabex.android.interfaces.DialerInterface;
import com.gartabex.util.Logger;

/**
 * Class used to manipulate the dialer functionality.
 *
 */
public class DialerActivity extends BaseActivity {

	private static final String TAG = "DialerActivity";

	private AudioManager audioManager;

	private DialerInterface dialerInterface;

	public static final String INTENT_ADDRESS_TO_CALL = "com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL";
	public static final String INTENT_DISPLAY_STRING = "com.gartabex.android.fragment.INTENT_DISPLAY_STRING";

	private String NPLinkPhoneNumber = "";
	/**
	 * Whenever the activity is initiated for the first time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setAppTheme();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialer);

		this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		Fragment fragmentInUse;
		Bundle bundle = getIntent().getExtras();
		// Instant call path: missed-call and voicemail notifications are cleared before the
		// fragment is added with the address and display string taken from the extras.
		if (bundle != null && bundle.containsKey(INTENT_ADDRESS_TO_CALL)) {
			gartaBexAPI.getNotificationHandler().clearMissedNotifications();
			gartaBexAPI.getNotificationHandler().clearVoiceMailNotification();

			// instant call scenario
			fragmentInUse = addFragmentIfNeeded(R.id.container,
					DialerFragment.newInstanceWithInstantCall(bundle.getString(INTENT_ADDRESS_TO_CALL), bundle.getString(INTENT_DISPLAY_STRING)), DialerFragment.TAG);
		} else {
				// The PHONE_NUMBER extra is read first, and Bundle.getString returns null when it
				// is absent. A call, dial or view intent with data then overrides it with the
				// URI's scheme-specific part, for example tel:12345 gives 12345.
				if (bundle != null)
					NPLinkPhoneNumber = bundle.getString("PHONE_NUMBER");
				if (getIntent() != null && getIntent().getAction() != null) {
					String action = getIntent().getAction();
					if (((action.equalsIgnoreCase(Intent.ACTION_CALL)) ||
					   (action.equalsIgnoreCase(Intent.ACTION_DIAL)) ||
					   (action.equalsIgnoreCase(Intent.ACTION_VIEW))) && getIntent().getData() != null) {
						NPLinkPhoneNumber = getIntent().getData().getSchemeSpecificPart();
					}
				}
			fragmentInUse = addFragmentIfNeeded(R.id.container, DialerFragment.newInstance(NPLinkPhoneNumber), DialerFragment.TAG);
		}

		// Whatever addFragmentIfNeeded returns must implement DialerInterface; a null result also
		// fails this check and throws.
		if (!(fragmentInUse instanceof DialerInterface)) {
			throw new ClassCastException("The sub fragment has to implement the Dialer Interface");
		}

		dialerInterface = (DialerInterface) fragmentInUse;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dialer, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			try {
				// Volume keys move the ring stream one step and notify the fragment through
				// dialerInterface; returning true marks the key as handled so default processing
				// does not run. On an exception the error is logged and false is returned.
				audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, 1);

				if (dialerInterface != null) {
					dialerInterface.onVolumeChanged();
				}
				return true;
			} catch (Exception e) {
				Logger.error(TAG, e);
				return false;
			}

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			try {
				audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, 1);

				if (dialerInterface != null) {
					dialerInterface.onVolumeChanged();
				}
				return true;
			} catch (Exception e) {
				Logger.error(TAG, e);
				return false;
			}
		}

		// Every other key goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Whenever the back button is selected; applies the closing transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
	}

}
