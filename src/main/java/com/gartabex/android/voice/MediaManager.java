/*
 * Coordinates call audio for a LinphoneCore session: entering and leaving in-call mode, choosing
 * the output route, muting the mic, and playing ringing and in-call tones. setAudioInCall and
 * unsetAudioInCall bracket a call and share the mSetAudioMode and mFocusedAudio flags, so repeated
 * calls to either one do nothing until the other has run. setSource turns the chosen route into
 * speaker and Bluetooth flags, applies them to the core and the Bluetooth helpers, and tells
 * registered listeners. Ringing and vibration go to the shared Ringer, and each tone plays on its
 * own short-lived thread.
 */
package com.gartabex.android.voice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.voice.bluetooth.BluetoothUtils;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCore;

public class MediaManager implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Both lock tags take the package's toString(), which starts with "package ", plus a fixed
	 * suffix.
	 */
	private static final String WIFI_LOCK = MediaManager.class.getPackage().toString() + ".IN_CALL_WIFI_LOCK";
	private static final String WAKE_LOCK = MediaManager.class.getPackage().toString() + ".IN_CALL_WAKE_LOCK";
	private static final String TAG = "com.gartabex.android.voice.MediaManager";

	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mScreenLock;
	private boolean mUseSpeaker;
	private boolean mUseBluetooth;
	private AudioManager mAudioManager;
	private boolean mSetAudioMode;
	private boolean mFocusedAudio;
	private Ringer mRinger;

	private Context context;
	private LinphoneCore linphoneCore;
	private boolean mMute;

	/**
	 * Route constants as passed to setSource; both start at the earpiece, and setSource updates
	 * them together.
	 */
	private int audioCurrentSource = SOURCE_DEFAULT;
	private int audioPreviousSource = SOURCE_DEFAULT;
	private final List<AudioSourceChangeListener> audioSourceChangeListeners = new ArrayList<>();

	@SuppressWarnings("unused")
	@Override
	public void onAudioFocusChange(int focusChange) {
		// there is not much we can do when it fails
		// but at least this log will help us know when focus is lost by app
		Logger.debug(TAG, "onAudioFocusChange(): Focus changed(focusChange) " + focusChange);
	}

	/**
	 * Listeners audio source changes.
	 *
	 * @param audioSourceChangeListener the audio source change listener
	 */
	public void addAudioSourceChangeListener(AudioSourceChangeListener audioSourceChangeListener) {
		// Duplicates are ignored, so a listener registered twice gets each change only once.
		synchronized (audioSourceChangeListeners) {
			if (!audioSourceChangeListeners.contains(audioSourceChangeListener)) {
				audioSourceChangeListeners.add(audioSourceChangeListener);
			}
		}
	}

	/**
	 * Remove audio source change listener
	 *
	 * @param audioSourceChangeListener the audio source change listener
	 */
	public void removeAudioSourceChangeListener(AudioSourceChangeListener audioSourceChangeListener) {
		synchronized (audioSourceChangeListeners) {
			audioSourceChangeListeners.remove(audioSourceChangeListener);
		}
	}

	/**
	 * Speaker output maps to MODE_NORMAL and every other route to MODE_IN_CALL.
	 */
	private int getAudioMode() {
		return mUseSpeaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL;
	}

	public MediaManager(Context context, LinphoneCore linPhoneCore) {
		this.context = context;
		this.linphoneCore = linPhoneCore;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mRinger = new Ringer(context);
		// Setting both flags to true makes the next unsetAudioInCall run in full instead of
		// returning early, so a new manager starts with the mic unmuted and audio focus abandoned;
		// the locks are still null here and are skipped.
		resetSettings();
		mSetAudioMode = true;
		mFocusedAudio = true;
		unsetAudioInCall();
		mSetAudioMode = false;
		mFocusedAudio = false;
	}

	/**
	 * A muted request changes nothing, and the result is always 0.
	 */
	public int setAudioInCall(boolean mute) {
		if (!mute) {
			actualSetAudioInCall();
		}
		return 0;
	}

	private synchronized void actualSetAudioInCall() {
		Logger.debug(TAG, "actualSetAudioInCall " + mSetAudioMode);
		// Once in-call mode is set, later calls return at once until unsetAudioInCall clears the
		// flag.
		if (mSetAudioMode) {
			return;
		}

		ContentResolver contentResolver = context.getContentResolver();
		try {
			// Changing this system setting needs a permission the app may lack; the
			// SecurityException is swallowed and setup goes on.
			Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		} catch (SecurityException ignored) {
			if (GeneralUtil.shouldOverrideDebug) {
				Logger.debug(TAG, ignored.toString());
			}
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (mWifiLock == null) {
			mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK);
			// The lock is not reference counted, so one release frees it however many times it was
			// acquired.
			mWifiLock.setReferenceCounted(false);
		}
		WifiInfo wifiInfos = wifiManager.getConnectionInfo();
		if (wifiInfos != null) {
			NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfos.getSupplicantState());
			// The Wi-Fi lock is taken only while the supplicant state maps to getting an address
			// or connected, so a phone on mobile data holds no Wi-Fi lock.
			if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state == NetworkInfo.DetailedState.CONNECTED) {
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			}
			// The dim-screen wake lock is taken whenever connection info is present, whatever the
			// Wi-Fi state; ON_AFTER_RELEASE keeps the screen on briefly after release.
			if (mScreenLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mScreenLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK,
						WAKE_LOCK);
				mScreenLock.setReferenceCounted(false);
			}
			if (!mScreenLock.isHeld()) {
				mScreenLock.acquire();
			}
		}
		mAudioManager.setSpeakerphoneOn(mUseSpeaker);
		focusAudio();
		mSetAudioMode = true;
	}

	public synchronized void unsetAudioInCall() {
		Logger.debug(TAG, "Unset Audio In call " + mSetAudioMode);
		if (!mSetAudioMode) {
			Logger.debug(TAG, "unsetAudioInCall(): ignoring request as audio mode was not set beforehand");
			return;
		}
		// Always unmutes the platform mic when leaving a call, whatever mMute holds, so the next
		// call does not start muted at the system level.
		mAudioManager.setMicrophoneMute(false);
		unfocusAudio();
		if (mWifiLock != null && mWifiLock.isHeld()) {
			Logger.debug(TAG, "Release wifi lock");
			mWifiLock.release();
		}
		if (mScreenLock != null && mScreenLock.isHeld()) {
			Logger.debug(TAG, "Release screen lock");
			mScreenLock.release();
		}
		mSetAudioMode = false;
	}

	public void startRinging() {
		Logger.debug(TAG, "startRinging");
		// Keeps a second ring() from restarting playback and vibration that are already running.
		if (!mRinger.isRinging()) {
			mRinger.ring();
		} else {
			Logger.debug(TAG, "Already ringing ....");
		}
	}

	public void stopRinging() {
		mRinger.stopRing();
	}

	public boolean isRinging() {
		return mRinger.isRinging();
	}

	public void startShortVibration() {
		// A short vibration is skipped while ringing, so it cannot replace the repeating ring
		// pattern.
		if (!mRinger.isRinging()) {
			mRinger.startShortVibration();
		} else {
			Logger.debug(TAG, "Already ringing ....");
		}
	}

	public void resetSettings() {
		mMute = false;
		mUseSpeaker = false;
	}

	/*
	 * Checks the audio settings permission first and only then mutes the mic through the core
	 */
	public void setMicrophoneMute(boolean mute) {
		// mMute changes only when the value differs and the permission check passes, so a denied
		// request leaves the stored state and the core as they were.
		if (mute != mMute && checkAudioSettingsPermission("setMicrophoneMute")) {
			mMute = mute;
			Logger.debug(TAG, "muting mic");
			linphoneCore.muteMic(mMute);
		}
	}

	/**
	 * Checks whether the app holds MODIFY_AUDIO_SETTINGS; when it does not, logs the calling pid
	 * and uid under the given method name and returns false.
	 */
	boolean checkAudioSettingsPermission(String method) {
		if (context.checkCallingOrSelfPermission("android.permission.MODIFY_AUDIO_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
			String message = "Audio Settings Permission Denial: " + method + "from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid();
			Logger.error(TAG, message);
			return false;
		}
		return true;
	}

	public void refreshRingTone(Uri ringtoneUri) {
		if (ringtoneUri != null) {
			// Null is passed on as-is and means no ringtone: the next ring creates a player with
			// no source and plays nothing.
			mRinger.refreshRingTone(ringtoneUri);
		} else {
			mRinger.refreshRingTone(null);
		}
	}

	public static final int SOURCE_EARPIECE = 0;
	public static final int SOURCE_SPEAKER = 1;
	public static final int SOURCE_HEADSET = 2;
	public static final int SOURCE_BLUETOOTH = 3;
	public static final int SOURCE_DEFAULT = SOURCE_EARPIECE;

	public static final int TONE_NONE = 0;
	public static final int TONE_CALL_WAITING = 1;
	public static final int TONE_BUSY = 2;
	public static final int TONE_CONGESTION = 3;
	public static final int TONE_BATTERY_LOW = 4;
	public static final int TONE_CALL_ENDED = 5;

	/**
	 * Called on the thread that ran setSource, while the listener list is locked.
	 */
	public interface AudioSourceChangeListener {
		void audioSourceChanged(int source, boolean enabled);
	}

	public void setSource(int source) {

		// SOURCE_HEADSET and unknown values fall to default and keep the current flags, but are
		// still stored as the current source below.
		switch (source) {
			case SOURCE_EARPIECE:
				mUseBluetooth = false;
				mUseSpeaker = false;
				break;
			case SOURCE_SPEAKER:
				mUseBluetooth = false;
				mUseSpeaker = true;
				break;
			case SOURCE_BLUETOOTH:
				mUseBluetooth = true;
				mUseSpeaker = false;
				break;
			default:
				break;
		}
		// Example: current source is the earpiece and source is SOURCE_SPEAKER. If the core's
		// speaker was off, this returns true and listeners get (SOURCE_SPEAKER, true).
		// enableBluetooth(false) then does nothing, because the current source is not Bluetooth.
		// Previous becomes the earpiece and current becomes the speaker. Turning a route off is
		// never reported with false here.
		boolean changedToSpeaker = enableSpeakerPhone(mUseSpeaker);

		if (mUseSpeaker && changedToSpeaker) {
			Logger.debug(TAG, "reporting SOURCE_SPEAKER");
			reportAudioSourceChanged(SOURCE_SPEAKER, mUseSpeaker);
		}

		boolean changedToBluetooth = enableBluetooth(mUseBluetooth);
		if (mUseBluetooth && changedToBluetooth) {
			Logger.debug(TAG, "reporting SOURCE_BLUETOOTH");
			reportAudioSourceChanged(SOURCE_BLUETOOTH, mUseBluetooth);
		}

		// Picking the earpiece always notifies listeners: enabled=true if the route was something
		// else, false if it was already the default.
		boolean changedToPhone = !mUseSpeaker && !mUseBluetooth;
		if (changedToPhone) {
			Logger.debug(TAG, "reporting SOURCE_DEFAULT");
			if (getCurrentSource() != SOURCE_DEFAULT) {
				reportAudioSourceChanged(SOURCE_DEFAULT, true);
			} else {
				reportAudioSourceChanged(SOURCE_DEFAULT, false);
			}
		}

		// Previous must be saved before current is overwritten, or both would hold the new value.
		setAudioPreviousSource();
		setAudioCurrentSource(source);
	}

	private boolean enableBluetooth(boolean enable) {
		// Both branches compare against the stored current source, not the real SCO state, and
		// nothing happens when no headset is connected, so the result is true only when a route
		// change was sent to the platform.
		boolean isBluetoothHeadsetConnected = BluetoothUtils.isBluetoothHeadsetConnected();
		boolean hasSpeakerBeenStopped = false;

		//You need to check if there are bluetooth headsets connected to device
		if (isBluetoothHeadsetConnected) {
			// If the bluetooth source is not active, and should be active
			if (getCurrentSource() != SOURCE_BLUETOOTH && enable) {
				hasSpeakerBeenStopped = true;
				mAudioManager.setBluetoothScoOn(true);
				BluetoothUtils.startBluetooth(mAudioManager);
				// If the bluetooth source is active, and should not be active anymore.
			} else if (getCurrentSource() == SOURCE_BLUETOOTH && !enable) {
				hasSpeakerBeenStopped = true;
				mAudioManager.setBluetoothScoOn(false);
				BluetoothUtils.stopBluetooth(mAudioManager);
			}
		}
		return hasSpeakerBeenStopped;
	}

	private boolean enableSpeakerPhone(boolean enable) {
		boolean hasSpeakerBeenStopped = false;
		// Returns true only if the core's speaker state actually changed; it also returns false
		// when there is no core.
		if (linphoneCore != null && linphoneCore.isSpeakerEnabled() != enable) {
			linphoneCore.enableSpeaker(enable);
			hasSpeakerBeenStopped = true;
		}
		return hasSpeakerBeenStopped;
	}

	private void reportAudioSourceChanged(int source, boolean isEnabled) {
		// Holding the lock for the whole loop means add and remove calls on other threads wait
		// until every callback has returned.
		synchronized (audioSourceChangeListeners) {
			for (AudioSourceChangeListener callbacks : audioSourceChangeListeners) {
				callbacks.audioSourceChanged(source, isEnabled);
			}
		}
	}

	private void setAudioPreviousSource() {
		audioPreviousSource = getCurrentSource();
	}

	private void setAudioCurrentSource(int currentSource) {
		audioCurrentSource = currentSource;
	}

	private void focusAudio() {

		if (!mFocusedAudio) {
			int result;
			// KitKat and later ask for exclusive transient focus so other apps do not duck under
			// the call; older releases use plain transient focus.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
			} else {
				result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}
			// The flag is set even when the request fails, so unfocusAudio will still call
			// abandonAudioFocus later.
			mFocusedAudio = true;

			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Logger.debug(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
			} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
				Logger.debug(TAG, "AUDIOFOCUS_REQUEST_FAILED");
			}
		} else {
			Logger.debug(TAG, "focusAudio audio already focused");
		}
	}

	private void unfocusAudio() {
		if (mFocusedAudio) {
			Logger.debug(TAG, "unfocusAudio executing abandonAudioFocus");
			mAudioManager.abandonAudioFocus(this);
			mFocusedAudio = false;
		} else {
			Logger.debug(TAG, "unfocusAudio audio not focused");
		}
	}

	public int getCurrentSource() {
		return audioCurrentSource;
	}

	public int getPreviousSource() {
		return audioPreviousSource;
	}

	public boolean isBluetoothConnected() {
		return BluetoothUtils.isBluetoothHeadsetConnected();
	}

	public void setStreamVolume(int streamType, int index, int flags) {
		mAudioManager.setStreamVolume(streamType, index, flags);
	}

	public void adjustStreamVolume(int streamType, int direction, int flags) {
		mAudioManager.adjustStreamVolume(streamType, direction, flags);
		// A change to the ring volume makes the Ringer recheck ringer mode and volume, so a ring
		// in progress can start or stop audio or vibration.
		if (streamType == AudioManager.STREAM_RING) {
			mRinger.updateRingerMode();
		}
	}

	public boolean isMuted() {
		boolean result = false;
		// Reads the core's mic state instead of mMute; without a core it reports false.
		if (linphoneCore != null) {
			result = linphoneCore.isMicMuted();
		}
		return result;
	}

	public void playInCallTone(int tone) {
		// A new thread per tone, because the player sleeps for the tone's length and would
		// otherwise block the caller.
		Thread inner = new InCallTonePlayer(tone);
		inner.start();
	}

	private class InCallTonePlayer extends Thread {

		private static final int TONE_RELATIVE_VOLUME_HIPRI = 80;

		private static final int TONE_RELATIVE_VOLUME_LOPRI = 50;

		private int mToneId;

		InCallTonePlayer(int toneId) {
			mToneId = toneId;
		}

		@Override
		public void run() {
			Logger.debug(TAG, "InCallTonePlayer.run(toneId = " + mToneId + ")...");

			int toneType = 0; // passed to ToneGenerator.startTone()
			// High-priority volume is the default; only the call-ended tone lowers it.
			int toneVolume = TONE_RELATIVE_VOLUME_HIPRI; // passed to the
			// ToneGenerator
			// constructor
			int toneLengthMillis = 4000;
			// Example: TONE_CALL_ENDED plays the prompt tone at 50 for 2000 ms. TONE_CONGESTION
			// keeps the default 4000 ms. TONE_NONE and unknown ids are logged, and the thread ends
			// without sound.
			switch (mToneId) {
				case TONE_CALL_WAITING:
					toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
					toneLengthMillis = 5000;
					break;
				case TONE_BUSY:
					toneType = ToneGenerator.TONE_SUP_BUSY;
					toneLengthMillis = 4000;
					break;
				case TONE_CONGESTION:
					toneType = ToneGenerator.TONE_SUP_CONGESTION;
					break;
				case TONE_BATTERY_LOW:
					toneType = ToneGenerator.TONE_PROP_ACK;
					toneLengthMillis = 1000;
					break;
				case TONE_CALL_ENDED:
					toneType = ToneGenerator.TONE_PROP_PROMPT;
					toneVolume = TONE_RELATIVE_VOLUME_LOPRI;
					toneLengthMillis = 2000;
					break;
				default:
					Logger.debug(TAG, "Bad toneId: " + mToneId);
					return;
			}

			ToneGenerator toneGenerator = null;
			try {
				// The constructor can throw when the tone generator cannot be created, and then no
				// tone plays.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
			} catch (RuntimeException e) {
				Logger.error(TAG, e);
				toneGenerator = null;
			}

			if (toneGenerator != null) {
				toneGenerator.startTone(toneType);
				// Blocks this worker thread for the tone's length; the generator is released only
				// after the tone stops.
				SystemClock.sleep(toneLengthMillis);
				toneGenerator.stopTone();
				Logger.debug(TAG, "- InCallTonePlayer: done playing.");
				toneGenerator.release();
			}
		}
	}
}
