package com.gartabex.android.provider;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import com.gartabex.util.Logger;

/**
 * Plays dial-pad tones according to the system "tone when dialing" setting and the ringer mode.
 * Call resume() before use and pause() when leaving the activity.
 */
public class DialFeedbackProvider {

  /** The DTMF tones ToneGenerator instance. */
  private ToneGenerator toneGenerator;
  /** The activity being controlled. */
  private Activity mActivity;
  /** The current ringer mode. */
  private int ringerMode;
  /** The user pref for dialer dial pad tones. */
  private boolean dialPressTone;
  /** The in call receiver or created dialer */
  private boolean inCall;
  /** Lock guarding the tone generator. */
  private Object toneGeneratorLock;

  private static final String TAG = "DialFeedbackProvider";

  public DialFeedbackProvider(final Activity mActivity, boolean inCall) {
    this.mActivity = mActivity;
    this.inCall = inCall;
    this.toneGeneratorLock = new Object();
  }

  public void resume() {
    // Read the user preference for dial pad tones.
    int dtmfVolume = Settings.System
        .getInt(mActivity.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
    dialPressTone = (dtmfVolume != 0);

    // Only create the tone generator if needed.
    if (dialPressTone) {
      synchronized (toneGeneratorLock) {
        if (toneGenerator == null) {
          try {
            // Uses the ring stream outside a call and the voice-call stream during one, at the
            // maximum volume of 100. If construction throws, the generator stays null and the tone
            // methods return quietly.
            toneGenerator =
                new ToneGenerator(!inCall ? AudioManager.STREAM_RING
                    : AudioManager.STREAM_VOICE_CALL, 100);
          } catch (RuntimeException e) {
            Logger.error(TAG, e);
          }
          if (!inCall) {
            // Lets the volume keys adjust the ring stream that the tones use.
            mActivity.setVolumeControlStream(AudioManager.STREAM_RING);
          }
        }
      }
    } else {
      toneGenerator = null;
    }

    // Retrieve the ringer mode.
    AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    // The ringer mode is read only here, so changes are seen only at the next resume().
    ringerMode = audioManager.getRingerMode();
  }

  public void pause() {
    // Make sure we don't leave this activity with a tone still playing.
    synchronized (toneGeneratorLock) {
      if (toneGenerator != null) {
        toneGenerator.release();
        toneGenerator = null;
      }
    }
  }

  /**
   * Plays a tone with the provided duration.
   * 
   * @param tone A tone code from {@link ToneGenerator}
   * @param durationMs The duration of the tone.
   */
  public void giveFeedback(int tone, int durationMs) {
    // Only normal mode plays a tone. Silent, vibrate and any other mode play nothing.
    switch (ringerMode) {
      case AudioManager.RINGER_MODE_NORMAL:
        playTone(tone, durationMs);
        break;
      case AudioManager.RINGER_MODE_SILENT:
      case AudioManager.RINGER_MODE_VIBRATE:
        break;
    }
  }

  public void stopFeedback() {
    if (dialPressTone) {
      synchronized (toneGeneratorLock) {
        if (toneGenerator == null) {
          return;
        }

        toneGenerator.stopTone();
      }
    }
  }

  /**
   * Play the specified tone for the specified milliseconds
   *
   * Tones are played only if the "Audible touch tones" user preference is checked.
   *
   * A tone length of zero or less means "keep playing the tone." If the caller does so, it should
   * call stopFeedback() afterward.
   *
   * @param tone a tone code from {@link ToneGenerator}
   * @param durationMs tone length.
   */
  private void playTone(int tone, int durationMs) {
    // if local tone playback is disabled, just return.
    if (!dialPressTone) {
      return;
    }

    synchronized (toneGeneratorLock) {
      if (toneGenerator == null) {
        return;
      }

      // Start the new tone (will stop any playing tone)
      if (durationMs > 0) {
        toneGenerator.startTone(tone, durationMs);
      } else {
        toneGenerator.startTone(tone);
      }
    }
  }

}
