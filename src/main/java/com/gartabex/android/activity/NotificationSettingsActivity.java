/*
 * Shows and edits the notification preferences: switches for system notifications, quick reply,
 * heads-up, bypass-lock, message and ringing vibration and screen wake, plus labels for the text
 * tone and the call ringtone. onCreate loads each switch from StorageWrapper before attaching
 * listeners. onClick on a row flips its switch, and the switch's onCheckedChanged listener saves
 * the value and logs an "appSettingsToggle" analytics event. The tone rows launch picker
 * activities whose results onActivityResult stores before refreshTextTone or setSoundPicker
 * redraws the label. The bypass-lock control is enabled only while heads-up is on, and both rows
 * are hidden below Lollipop.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.RingTonePickerFragment;
import com.gartabex.android.fragment.SettingsFragment;
import com.gartabex.android.fragment.TonePickerFragment;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.User;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.util.HashMap;
import java.util.List;

public class NotificationSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * RESULT_TONE_URI equals this value and RESULT_RING_TONE_URI extends it, so changing it
	 * changes both result-extra keys.
	 */
	private static final String TAG = SettingsFragment.class.getSimpleName();
	
	private StorageWrapper storage;
	/**
	 * Request code for TonePickerActivity, matched in onActivityResult before the text tone is
	 * saved.
	 */
	public static int REQUEST_TONE_PICK = 1001;
	/**
	 * Extra key of the text tone result: a String value means "none" was picked, anything else is
	 * read as a TonePickerFragment.Ringtones.
	 */
	public static String RESULT_TONE_URI = TAG;
	/**
	 * Request code for RingTonePickerActivity, matched in onActivityResult before the call
	 * ringtone is saved.
	 */
	private static int REQUEST_CALLING_RINGTONE_PICKER = 1003;
	public static String RESULT_RING_TONE_URI = TAG + "RESULT_RING_TONE_URI";
	private SwitchCompat vibrate;
	private SwitchCompat vibrateRinging;
	private SwitchCompat wakeScreen;
	/**
	 * headUpNotification and bypassLockScreenSwitch are assigned only on Lollipop and later; below
	 * that they stay null and their rows are hidden, so their click cases cannot run.
	 */
	private SwitchCompat headUpNotification;
	private SwitchCompat allowQuickReply;
	private SwitchCompat bypassLockScreenSwitch;
	private SwitchCompat allowSystemNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAppTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_notifications_settings);
		
		// The storage is cached here, though later methods fetch it again through
		// gartaBexAPI.getStorage().
		storage = gartaBexAPI.getStorage();

		// A null user, or one that EntitlementUtil says lacks quick reply, gets the quick reply
		// row hidden below.
		User user = gartaBexAPI.getUserService().getLoggedInUser();
		
		allowSystemNotification = (SwitchCompat) findViewById(R.id.settings_allow_system_notification);
		// Each switch gets its stored state before its listener is attached, so loading the screen
		// does not write back to storage or log analytics.
		allowSystemNotification.setChecked(storage.enableNotifications());
		allowSystemNotification.setOnCheckedChangeListener(this);
		
		allowQuickReply = (SwitchCompat) findViewById(R.id.settings_allow_quick_reply_notification);
		allowQuickReply.setChecked(storage.enableQuickReply());
		allowQuickReply.setOnCheckedChangeListener(this);
		
		// Tapping the row, not just the switch, toggles the setting through onClick.
		findViewById(R.id.settings_allow_system_notification_linearLayout).setOnClickListener(this);
		
		View quickReplyParent = findViewById(R.id.settings_allow_quick_reply_linearLayout);

		// The layout may not contain a quick reply row, so it is checked for null before use.
		if (quickReplyParent != null) {
			if (user != null && EntitlementUtil.hasQuickReply(user)) {
				quickReplyParent.setVisibility(View.VISIBLE);
				quickReplyParent.setOnClickListener(this);
			}
			else {
				quickReplyParent.setVisibility(View.GONE);
			}
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			findViewById(R.id.settings_allow_heads_up_notification_linearLayout).setVisibility(View.GONE);
			findViewById(R.id.settings_allow_bypass_lock_linearLayout).setVisibility(View.GONE);

		} else {
			headUpNotification = (SwitchCompat) findViewById(R.id.settings_allow_heads_up_notification);
			headUpNotification.setChecked(gartaBexAPI.getStorage().isHeadsUpEnabled());
			headUpNotification.setOnCheckedChangeListener(this);
			findViewById(R.id.settings_allow_heads_up_notification_linearLayout).setOnClickListener(this);
			bypassLockScreenSwitch = (SwitchCompat) findViewById(R.id.settings_bypass_lock_notification);
			bypassLockScreenSwitch.setChecked(gartaBexAPI.getStorage().isBypassLock());
			bypassLockScreenSwitch.setOnCheckedChangeListener(this);
			findViewById(R.id.settings_allow_bypass_lock_linearLayout).setOnClickListener(this);
			// The bypass-lock switch and its row start disabled unless heads-up is already on.
			if(!gartaBexAPI.getStorage().isHeadsUpEnabled()) {
				bypassLockScreenSwitch.setEnabled(false);
				findViewById(R.id.settings_allow_bypass_lock_linearLayout).setEnabled(false);
			}
		}

		findViewById(R.id.settings_text_tone).setOnClickListener(this);
		vibrate = (SwitchCompat) findViewById(R.id.settings_vibrate_message);
		vibrate.setChecked(storage.enableVibrateOnNewMessage());
		vibrate.setOnCheckedChangeListener(this);
		findViewById(R.id.settings_vibrate_message_linearLayout).setOnClickListener(this);
		vibrateRinging = (SwitchCompat) findViewById(R.id.settings_vibrate_ringing);
		vibrateRinging.setChecked(storage.enableVibrateOnRinging());
		vibrateRinging.setOnCheckedChangeListener(this);
		findViewById(R.id.settings_vibrate_ringing_linearLayout).setOnClickListener(this);
		// The vibration rows are shown only when a vibrator service exists.
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// When GeneralUtil.isHoneycomb() is true, the device must also report hasVibrator();
		// otherwise a non-null service is enough.
		if (GeneralUtil.isHoneycomb()) {
			findViewById(R.id.settings_vibrate_message_linearLayout).setVisibility(vibrator != null && vibrator.hasVibrator() ? View.VISIBLE : View.GONE);
			findViewById(R.id.settings_vibrate_ringing_linearLayout).setVisibility(vibrator != null && vibrator.hasVibrator() ? View.VISIBLE : View.GONE);
		}
		else {
			findViewById(R.id.settings_vibrate_message_linearLayout).setVisibility(vibrator != null ? View.VISIBLE : View.GONE);
			findViewById(R.id.settings_vibrate_ringing_linearLayout).setVisibility(vibrator != null ? View.VISIBLE : View.GONE);
		}
		
		wakeScreen = (SwitchCompat) findViewById(R.id.settings_wake_screen);
		wakeScreen.setChecked(storage.enableWakeScreen());
		wakeScreen.setOnCheckedChangeListener(this);
		findViewById(R.id.settings_wake_screen_linearLayout).setOnClickListener(this);
		
		findViewById(R.id.settings_tone_picker_linearLayout).setOnClickListener(this);
		// Fills the text tone and ringtone subtitles from their stored values before the screen is
		// shown.
		refreshTextTone();
		setSoundPicker();
		setUpActionBar(this);
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the text tone case uses these params, for its "settingToneTap" event.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("screenname", "Settings");
		switch (v.getId()) {
			case R.id.settings_vibrate_message_linearLayout: {
				// Saves the inverted value, then flips the switch; the flip fires
				// onCheckedChanged, which saves the same value again and logs the toggle. Example:
				// vibrate checked true gives saveEnableVibrateOnNewMessage(false), then
				// setChecked(false) makes the listener save false and log optin "false".
				gartaBexAPI.getStorage().saveEnableVibrateOnNewMessage(!vibrate.isChecked());
				vibrate.setChecked(!vibrate.isChecked());
				break;
			}
			case R.id.settings_vibrate_ringing_linearLayout: {
				gartaBexAPI.getStorage().saveEnableVibrateOnRinging(!vibrateRinging.isChecked());
				vibrateRinging.setChecked(!vibrateRinging.isChecked());
				break;
			}
			case R.id.settings_wake_screen_linearLayout: {
				gartaBexAPI.getStorage().saveEnableWakeScreen(!wakeScreen.isChecked());
				wakeScreen.setChecked(!wakeScreen.isChecked());
				break;
			}
			case R.id.settings_allow_system_notification_linearLayout: {
				gartaBexAPI.getStorage().saveEnableNotifications(!allowSystemNotification.isChecked());
				allowSystemNotification.setChecked(!allowSystemNotification.isChecked());
				break;
			}
			case R.id.settings_allow_quick_reply_linearLayout: {
				gartaBexAPI.getStorage().saveEnableQuickReply(!allowQuickReply.isChecked());
				allowQuickReply.setChecked(!allowQuickReply.isChecked());
				break;
			}
			// This row does not write storage itself; setChecked fires the listener, which calls
			// setHeadsUpEnabled and applies the same enable or disable to the bypass controls.
			case R.id.settings_allow_heads_up_notification_linearLayout: {
				headUpNotification.setChecked(!headUpNotification.isChecked());
				if (!headUpNotification.isChecked()) {
					bypassLockScreenSwitch.setEnabled(false);
					findViewById(R.id.settings_allow_bypass_lock_linearLayout).setEnabled(false);
				} else {
					bypassLockScreenSwitch.setEnabled(true);
					findViewById(R.id.settings_allow_bypass_lock_linearLayout).setEnabled(true);
				}
				break;
			}
			// Only the switch is flipped; the listener persists it via setBypassLock.
			case R.id.settings_allow_bypass_lock_linearLayout: {
				bypassLockScreenSwitch.setChecked(!bypassLockScreenSwitch.isChecked());
				break;
			}
			case R.id.settings_tone_picker_linearLayout: {
				// Results from both pickers come back through onActivityResult under their request
				// codes.
				startActivityForResult(new Intent(this, RingTonePickerActivity.class), REQUEST_CALLING_RINGTONE_PICKER);
				break;
			}
			case R.id.settings_text_tone: {
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("settingToneTap", params);
				startActivityForResult(new Intent(this, TonePickerActivity.class), REQUEST_TONE_PICK);
				break;
			}
			default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		HashMap<String, String> params = new HashMap<String, String>();
		buttonView.setChecked(isChecked);
		
		// Each case clears params, saves the new value and records a short setting name with its
		// opt-in state; an unmatched id leaves params empty.
		switch (buttonView.getId()) {
			case R.id.settings_vibrate_message: {
				params.clear();
				gartaBexAPI.getStorage().saveEnableVibrateOnNewMessage(isChecked);
				params.put("settingname", "vibmess");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_vibrate_ringing: {
				params.clear();
				gartaBexAPI.getStorage().saveEnableVibrateOnRinging(isChecked);
				params.put("settingname", "vibring");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_wake_screen: {
				params.clear();
				gartaBexAPI.getStorage().saveEnableWakeScreen(isChecked);
				params.put("settingname", "wkscreen");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_allow_system_notification: {
				params.clear();
				gartaBexAPI.getStorage().saveEnableNotifications(isChecked);
				params.put("settingname", "sysnotif");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_allow_quick_reply_notification: {
				params.clear();
				gartaBexAPI.getStorage().saveEnableQuickReply(isChecked);
				params.put("settingname", "qrep");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_bypass_lock_notification: {
				params.clear();
				gartaBexAPI.getStorage().setBypassLock(isChecked);
				params.put("settingname", "bylock");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			case R.id.settings_allow_heads_up_notification: {
				params.clear();
				gartaBexAPI.getStorage().setHeadsUpEnabled(isChecked);
				// Turning heads-up off only disables the bypass controls; the stored bypass value
				// is left as it was.
				if (!isChecked) {
					bypassLockScreenSwitch.setEnabled(false);
					findViewById(R.id.settings_allow_bypass_lock_linearLayout).setEnabled(false);
				} else {
					bypassLockScreenSwitch.setEnabled(true);
					findViewById(R.id.settings_allow_bypass_lock_linearLayout).setEnabled(true);
				}
				params.put("settingname", "hunotif");
				params.put("optin", Boolean.toString(isChecked));
				break;
			}
			default:
			break;
		}
		// Logged after every switch change, including ids that matched no case.
		gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appSettingsToggle", params);
	}
	
	/**
	 * Sets the text tone label from the stored URI: an empty value shows the device's default
	 * notification tone title, the "none" string (case-insensitive) shows "none", a URI naming
	 * this package shows a resource entry name, and any other URI shows its RingtoneManager title.
	 */
	private void refreshTextTone() {
		String textToneUri = gartaBexAPI.getStorage().getTextToneUri();
		if(!TextUtils.isEmpty(textToneUri)) {
			if(textToneUri.equalsIgnoreCase(getResources().getString(R.string.ringtone_none))) {
				((TextView) findViewById(R.id.settings_text_tone_value)).setText(getResources().getString(R.string.ringtone_none));
			}
			else {
				Uri uri = Uri.parse(textToneUri);
				Logger.debug(TAG, "refreshTexttone() uri: " + uri);
				// A URI that contains the app's package name is read as pointing at a bundled
				// resource whose numeric id is the last path segment.
				if(uri.toString().contains(getPackageName())) {
					List<String> segments = uri.getPathSegments();
					// Example: path segments [raw, 42] give id 42, and the label becomes
					// getResourceEntryName(42); if that lookup throws, the label is left empty.
					int id = Integer.parseInt(segments.get(segments.size()-1));
					String name = "";
					try {
						name = getResources().getResourceEntryName(id);
						Logger.debug(TAG, "refreshTexttone() name: " + name);
					} catch(Exception e) {
						if (GeneralUtil.shouldOverrideDebug) {
							Logger.debug(TAG, e.toString());
						}
					}
					((TextView) findViewById(R.id.settings_text_tone_value)).setText(name);
				} else {
					Ringtone ringTone = RingtoneManager.getRingtone(this, uri);
					// RingtoneManager may return no ringtone for the URI, and then the label is
					// empty.
					String title = ringTone != null ? ringTone.getTitle(this) : "";
					((TextView) findViewById(R.id.settings_text_tone_value)).setText(title);
				}
			}
		} else {
			Uri defaultTone = null;
			try {
				// A failure to read the system default is logged and treated like no default,
				// which shows "none".
				defaultTone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION); 
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
			if(defaultTone != null) {
				Ringtone ringTone = RingtoneManager.getRingtone(this, defaultTone);
				if(ringTone != null) {
					String title = ringTone.getTitle(this);
					((TextView) findViewById(R.id.settings_text_tone_value)).setText(title);
				}
				else {
					((TextView) findViewById(R.id.settings_text_tone_value)).setText(getResources().getString(R.string.ringtone_none));
				}
			}
			else {
				((TextView) findViewById(R.id.settings_text_tone_value)).setText(getResources().getString(R.string.ringtone_none));
			}
		}
	}
	
	/**
	 * Same decisions as refreshTextTone, but for the call ringtone label, using the device's
	 * default ringtone when nothing is stored.
	 */
	private void setSoundPicker() {
		String ringtone = gartaBexAPI.getStorage().getRingtone();
		if(!TextUtils.isEmpty(ringtone)) {
			if(ringtone.equalsIgnoreCase(getResources().getString(R.string.ringtone_none))) {
				((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(getResources().getString(R.string.ringtone_none));
			}
			else {
				Uri uri = Uri.parse(ringtone);
				Logger.debug(TAG, "setSoundPicker() Uri: " + uri);
				if(uri.toString().contains(getPackageName())) {
					List<String> segments = uri.getPathSegments();
					int id = Integer.parseInt(segments.get(segments.size()-1));
					String name = "";
					try {
						name = getResources().getResourceEntryName(id);
					} catch(Exception e) {
						if (GeneralUtil.shouldOverrideDebug) {
							Logger.debug(TAG, e.toString());
						}
					}
					((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(name);
				} else {
					Ringtone ringTone = RingtoneManager.getRingtone(this, uri);
					String title = ringTone != null ? ringTone.getTitle(this) : "";
					((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(title);
				}
			}
		} else {
			// Unlike refreshTextTone, this lookup of the default is not wrapped in a try.
			Uri defaultTone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			if(defaultTone != null) {
				Ringtone ringTone = RingtoneManager.getRingtone(this, defaultTone);
				if(ringTone != null) {
					String title = ringTone.getTitle(this);
					((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(title);
				}
				else {
					((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(getResources().getString(R.string.ringtone_none));
				}
			}
			else {
				((TextView) findViewById(R.id.settings_tone_picker_subtitle)).setText(getResources().getString(R.string.ringtone_none));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TONE_PICK && resultCode == Activity.RESULT_OK) {
			// A String extra stands for the "none" choice, so the localized "none" string is
			// stored.
			if(data.getExtras().get(RESULT_TONE_URI) instanceof String) {
				gartaBexAPI.getStorage().saveTextToneUri(getResources().getString(R.string.ringtone_none));
			}
			else {
				TonePickerFragment.Ringtones tone = (TonePickerFragment.Ringtones) data.getSerializableExtra(RESULT_TONE_URI);
				if(tone != null && gartaBexAPI.getStorage() != null) {
					// An empty uri is stored as "", which refreshTextTone then shows as the
					// default notification tone.
					gartaBexAPI.getStorage().saveTextToneUri(TextUtils.isEmpty(tone.uri) ? "" : tone.uri);
				}
			}
			refreshTextTone();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CALLING_RINGTONE_PICKER) {
			// Both a String extra and a Ringtones with an empty uri store "none" and pass null to
			// the calling service's refreshRingtone.
			if(data.getExtras().get(RESULT_RING_TONE_URI) instanceof String) {
				gartaBexAPI.getStorage().saveRingtone(getString(R.string.ringtone_none));
				gartaBexAPI.getCallingService().refreshRingtone(null);
			}
			else {
				RingTonePickerFragment.Ringtones tone = (RingTonePickerFragment.Ringtones) data.getSerializableExtra(RESULT_RING_TONE_URI);
				// Nothing is saved if the tone, storage or calling service is null, but the label
				// is still refreshed.
				if(tone != null && gartaBexAPI.getStorage() != null && gartaBexAPI.getCallingService() != null) {
					if(TextUtils.isEmpty(tone.uri)) {
						gartaBexAPI.getStorage().saveRingtone(getString(R.string.ringtone_none));
						gartaBexAPI.getCallingService().refreshRingtone(null);
					}
					else {
						gartaBexAPI.getStorage().saveRingtone(tone.uri);
						gartaBexAPI.getCallingService().refreshRingtone(tone.uri);
					}
				}
			}
			// Redraws the ringtone subtitle from whatever storage now holds.
			setSoundPicker();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the action bar content with a custom view aligned right and centred vertically,
	 * holding the screen title and a back control.
	 */
	private void setUpActionBar(AppCompatActivity activity) {
		((BaseActivity) activity).setHomeButtonVisibility(true, true);
		ActionBar actionBar = activity.getSupportActionBar();
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		View view = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
		setActionBarTexts(view);
		actionBar.setCustomView(view, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setElevation(0); // remove actionbar shadow
		// The back control navigates up to the parent activity and plays the closing slide
		// animation.
		view.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent upIntent = NavUtils.getParentActivityIntent(NotificationSettingsActivity.this);
				NavUtils.navigateUpTo(NotificationSettingsActivity.this, upIntent);
				NotificationSettingsActivity.this.overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
			}
		});
	}	

	/**
	 * A null view leaves the title unset.
	 */
	private void setActionBarTexts(View view) {

		if (view == null) {
			return;
		}

		TextView actionBarTitleTextView  = (TextView) view.findViewById(R.id.actionbar_title);
		actionBarTitleTextView.setText(getResources().getString(R.string.notification_settings));
	}

}
