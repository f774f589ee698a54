/*
 * Plays the incoming-call ringtone and vibration patterns and tracks whether either is active. The
 * stored ringtone setting is read once at construction, and refreshRingTone or
 * setCustomRingtoneUri can change it later. ring() checks do-not-disturb, ringer mode and ring
 * volume, then starts vibration and a looping MediaPlayer. stopRing releases both, and
 * updateRingerMode re-applies the same rules after a volume or mode change. Ringing state lives in
 * atomic flags read under the object's lock.
 */
package com.gartabex.android.voice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ringer {

	// pattern for vibration.
	private static final int VIBRATE_LENGTH = 1000; // ms
	private static final int PAUSE_LENGTH = 1000; // ms

	private static String TAG = "Ringer";
	private static final int PLAY_RING_ONCE = 1;
	private static final int STOP_RING = 3;
	/**
	 * The atomic flags below are the ringing state read by isRinging.
	 */
	volatile boolean mContinueVibrating;
	Vibrator mVibrator;
	Context mContext;
	PowerManager mPowerManager;
	Ringtone mRingtone;
	private long mFirstRingEventTime = -1;
	private long mFirstRingStartTime = -1;
	private Handler mRingHandler;
	private Worker mRingThread;

	Uri mCustomRingtoneUri;

	private final AudioManager mAudioManager;

	private MediaPlayer mRingerPlayer;

	private final StorageWrapper storage;

	private AtomicBoolean isVibrating = new AtomicBoolean(false);
	private AtomicBoolean isRinging = new AtomicBoolean(false);

	private boolean mAudioFocused = false;

	public Ringer(Context context) {

		mContext = context;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mFirstRingEventTime = -1;
		mFirstRingStartTime = -1;
		storage = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI().getStorage();

		// A missing setting, or one equal (ignoring case) to the ringtone_none string, leaves the
		// URI null, which means ring silently.
		String strUri = storage.getRingtone();

		if (strUri != null) {
			if (strUri.equalsIgnoreCase(context.getString(R.string.ringtone_none))) {
				mCustomRingtoneUri = null;
			} else {
				mCustomRingtoneUri = Uri.parse(strUri);
			}
		} else {
			mCustomRingtoneUri = null;
		}

	}

	public boolean isRinging() {
		synchronized (this) {
			// True while audio is flagged as ringing or vibration is flagged as active, so
			// vibration alone counts as ringing.
			return isRinging.get() || isVibrating();
		}
	}

	private boolean isRingtonePlaying() {
		synchronized (this) {
			return ((mRingtone != null && mRingtone.isPlaying()) || (mRingHandler != null && mRingHandler.hasMessages(PLAY_RING_ONCE)));
		}
	}

	private boolean isVibrating() {
		synchronized (this) {
			return isVibrating.get();
		}
	}

	public void ring() {
		Logger.debug(getClass().getSimpleName(), "ring()...");

		// With do-not-disturb on, neither vibration nor sound starts.
		if (GeneralUtil.isZenModeEnabled((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))) {
			Logger.debug(TAG, "zen mode enabled, do nothing");
			return;
		}

		synchronized (this) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Vibration is only attempted in normal or vibrate ringer mode, and only when the user
			// setting allows it.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				startVibrating();
			}
			// A ring volume of zero skips audio but leaves any vibration just started running.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
				Logger.debug(getClass().getSimpleName(), "skipping ring because volume is zero");
				return;
			} else {
				startRinging();
			}
		}
	}

	private boolean shouldVibrate() {
		return storage.enableVibrateOnRinging();
	}

	private void startVibrating() {

		Logger.debug(TAG, "startVibrating(), shouldVibrate(): " + shouldVibrate() + ", (mVibratorThread == null): " + (mVibrator == null));
		if (shouldVibrate()) {
			// Repeat index 1 loops back to the vibrate step, so it alternates 1000 ms on and 1000
			// ms off until cancel().
			long [] pattern = { 0, VIBRATE_LENGTH, PAUSE_LENGTH };   // start immediately, vibrate 1000ms, pause 1000ms, repeat
			mVibrator.vibrate(pattern, 1);
			isVibrating.set(true);
		}
	}

	public boolean isZenModeEnabled() {
		Logger.debug(TAG, "Build device = " + Build.DEVICE);
		if (Build.DEVICE.equalsIgnoreCase("OnePlus3")) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				int result = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode");
				Logger.debug(TAG, "Zen Mode = " + String.valueOf(result));
				if (result == 2 || result == 3) {
					return true;
				}
				return false;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}

		} else {
			return false;
		}
	}

	private void startRinging() {
		try {
			// A non-null player means a ring is already set up, so the ringtone is loaded only
			// once until stopRinger clears the player.
			if (mRingerPlayer == null) {
				mRingerPlayer = new MediaPlayer();
				/* default no ringtone */
				if (mCustomRingtoneUri != null) {
					Logger.debug(TAG, "startRinging() mCustomRingtoneUri: " + mCustomRingtoneUri);
					mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

					String ringtone = mCustomRingtoneUri.toString();
					try {
						if (ringtone.startsWith("content://")) {
							mRingerPlayer.setDataSource(mContext, Uri.parse(ringtone));
						} else if (ringtone.startsWith("android.resource://")){

							final List<String> segments = mCustomRingtoneUri.getPathSegments();
							// The last path segment is read as a numeric resource id; a
							// non-numeric segment throws NumberFormatException, which the outer
							// catch logs.
							final int resourceId = Integer.parseInt(segments.get(segments.size() - 1));
							Logger.debug(TAG, "startRinging() resourceId: " + resourceId);
							final AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resourceId);
							if (afd == null) {
								// Returns before isRinging is set, so no audio ringing is
								// recorded.
								return;
							}
							mRingerPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
						} else {
							// Any other URI string is opened as a file path.
							FileInputStream fis = new FileInputStream(ringtone);
							mRingerPlayer.setDataSource(fis.getFD());
							fis.close();
						}

					} catch (IOException e) {
						Logger.error(TAG, e);
						// On a failed open the player is dropped, so the next startRinging tries
						// again from scratch.
						mRingerPlayer.release();
						mRingerPlayer = null;
						return;
					}
					mRingerPlayer.prepare();
					// Looping keeps the ringtone playing until stopRinger.
					mRingerPlayer.setLooping(true);
					mRingerPlayer.start();
				}
			} else {
				Logger.debug(TAG, "already ringing");
			}

		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		// This is set even when no URI exists or setup failed other than opening the ringtone, so
		// isRinging reports true until stopRing.
		isRinging.set(true);
	}

	/**
	 * Stops audio and vibration under the same lock that ring() uses.
	 */
	public synchronized void stopRing() {
		stopRinger();

		if (mVibrator != null) {
			mVibrator.cancel();
			isVibrating.set(false);
		}
	}

	private void stopRinger() {
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.release();
			mRingerPlayer = null;
			// The ringing flag is cleared only when a player exists.
			isRinging.set(false);
		} else {
			Logger.debug(TAG, "not ringing");
		}
	}

	public void updateRingerMode() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			stopRing();
		} else {
			startVibrating();

			// Any non-silent mode keeps vibration going, if enabled, and audio plays only in
			// normal mode with a non-zero ring volume.
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
				stopRinger();
			} else {
				startRinging();
			}
		}
	}

	public void refreshRingTone(Uri ringtoneUri) {
        // Takes effect at the next player creation; a player that is already ringing keeps its
        // current source.
        mCustomRingtoneUri = ringtoneUri;
	}

	private class Worker implements Runnable {
		private final Object mLock = new Object();
		private Looper mLooper;

		/**
		 * The constructor blocks until the new thread has prepared its Looper, so getLooper never
		 * returns null afterwards; interrupts are ignored while waiting.
		 */
		Worker(String name) {
			Thread t = new Thread(null, this, name);
			t.start();
			synchronized (mLock) {
				while (mLooper == null) {
					try {
						mLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		public Looper getLooper() {
			return mLooper;
		}

		public void run() {
			synchronized (mLock) {
				Looper.prepare();
				mLooper = Looper.myLooper();
				mLock.notifyAll();
			}
			Looper.loop();
		}

		/**
		 * Ends the loop started in run(), which lets the worker thread finish.
		 */
		public void quit() {
			mLooper.quit();
		}
	}

	public void startShortVibration() {

		Logger.debug(TAG, "startVibrating(), shouldVibrate(): " + shouldVibrate() + ", (mVibratorThread == null): " + (mVibrator == null));
		if (shouldVibrate()) {
			long [] pattern = { 0, VIBRATE_LENGTH, PAUSE_LENGTH };   // start immediately, vibrate 1000ms, pause 1000ms, no repeat
			// Repeat index -1 plays the pattern once: one 1000 ms pulse, then the pause.
			mVibrator.vibrate(pattern, -1);
			isVibrating.set(true);
		}

	}

	/**
	 * Unlike refreshRingTone, a null argument is ignored and the current URI stays.
	 */
	void setCustomRingtoneUri(Uri ringtoneUri) {
		if (ringtoneUri != null) {
			this.mCustomRingtoneUri = ringtoneUri;
		}
	}
}
