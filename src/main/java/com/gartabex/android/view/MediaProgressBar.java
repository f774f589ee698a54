/*
 * Plays a voice note from a URI through MediaPlayer and shows the playback position as this seek
 * bar's progress, in milliseconds. setVoiceNoteUri releases any earlier player and prepares a new
 * one asynchronously; the bar stays disabled until onPrepared sets the max to the duration. play
 * starts the player and a CountDownTimer that copies the position into the progress every 100 ms.
 * reset, detaching, or hiding a playing bar releases the player, and showing the bar again
 * re-prepares it from the remembered URI. A ProgressBarListener hears of completion, errors and
 * resets, and touch and key input are ignored.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

import java.io.IOException;

public class MediaProgressBar extends AppCompatSeekBar {

    private static final String TAG = "MediaSeekBar";

    /* A URI for the audio file; for playing. */
    private Uri voiceNoteUri = null;
    private boolean isReady = false;
    /**
     * Optional; every callback checks for null before notifying it.
     */
    private ProgressBarListener mediaProgressBarListener = null;
    private boolean playing = false;

    /**
     * Null until setVoiceNoteUri, and again after reset or after a hide released it.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer = null;

    private long startTime;

    private Drawable mThumb;

    /* ====== Constructors - Setup ====== */

    public MediaProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike the other constructors, this one ignores defStyleRes, sets no thumb and leaves
        // the bar enabled.
        super(context, attrs, defStyleAttr);
    }

    public MediaProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Get the thumb
        mThumb = context.getResources().getDrawable(R.drawable.ic_voicemail_thumb);
        setThumb(mThumb);

        // Disabled by default
        setEnabled(false);
    }

    public MediaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the thumb
        mThumb = context.getResources().getDrawable(R.drawable.ic_voicemail_thumb);
        setThumb(mThumb);

        // Disabled by default
        setEnabled(false);
    }

    public MediaProgressBar(Context context) {
        super(context);

        // Get the thumb
        mThumb = context.getResources().getDrawable(R.drawable.ic_voicemail_thumb);
        setThumb(mThumb);

        // Disabled by default
        setEnabled(false);
    }

    /**
     * Example: restoring with oldMediaPlayerPosition 15000 on a 40000 ms note sets max to 40000,
     * seeks to 15000, then sets progress to the position the player reports.
     */
    public void setVoiceNoteUri(String stringUri, final boolean isViewRestored, final int oldMediaPlayerPosition) {
        Logger.debug(TAG, "stringUri " + stringUri);
        Logger.debug(TAG, "voiceNoteUri " + (voiceNoteUri != null ? voiceNoteUri.toString() : ""));
        Logger.debug(TAG, "isViewRestored " + isViewRestored +
                " oldMediaPlayerPosition " + oldMediaPlayerPosition);

        // Releases any previous player, cancels the tick timer, zeroes progress and fires onReset.
        reset();

        voiceNoteUri = Uri.parse(stringUri);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(errorListener);

        try {
            setEnabled(false);

            mediaPlayer.setDataSource(getContext(), this.voiceNoteUri);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Runs after prepareAsync; the identity check ignores a callback from a player
                // that a later setVoiceNoteUri or reset has already replaced.
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Ensure we are still using the same mediaPlayer
                    if (mediaPlayer == mp) {
                        // Set ready
                        MediaProgressBar.this.setEnabled(true);
                        MediaProgressBar.this.setMax(mp.getDuration());

                        if (isViewRestored) {
                            mp.seekTo(oldMediaPlayerPosition);
                            int currentPosition = mp.getCurrentPosition();
                            MediaProgressBar.this.setProgress(currentPosition);
                        }
                    }
                }
            });
            // Returns immediately, and readiness arrives through onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // setDataSource failed; the bar stays disabled and the unprepared player is kept until
            // the next reset.
            Logger.error(TAG + " voiceNoteUri " + voiceNoteUri, e);

            // Disable
            isReady = false;

            return;
        }
    }

    public void play() {
        try {
            startTime = System.currentTimeMillis();
            mediaPlayer.setLooping(false);
            this.setProgress(mediaPlayer.getCurrentPosition());
            mediaPlayer.start();
            this.playing = true;

            // Timer length is the remaining time, e.g. duration 40000 minus position 15000 gives
            // 25000 ms, about 250 ticks of 100 ms. onFinish is empty, and the end of playback is
            // handled by onCompletionListener.
            countDownTimer = new CountDownTimer(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition(), 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                   // A released player makes getCurrentPosition throw; for example, a hide can
                   // null mediaPlayer while this timer runs, and the exception is only logged.
                   try {
                       int currentPosition = mediaPlayer.getCurrentPosition();

                       MediaProgressBar.this.setProgress(currentPosition);

                   } catch (Exception e) {
                       Logger.error(TAG, e);
                   }
                }

                @Override
                public void onFinish() {

                }
            };
            countDownTimer.start();
            mediaPlayer.setOnCompletionListener(onCompletionListener);
        } catch (Exception e) {
            Logger.error(TAG, e);
            Toast.makeText(getContext(), getResources().getString(R.string.voice_note_error_toast), Toast.LENGTH_SHORT).show();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            playing = false;
        }
    }

    /**
     * Rewinds the player only if it is playing, but always zeroes progress and cancels the timer.
     * The player is kept, so play can start again from 0.
     */
    public void stop() {
        if (isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        MediaProgressBar.this.setProgress(0);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * onReset fires only when a player existed to release; progress and timer are cleared in every
     * case.
     */
    public void reset() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                playing = false;

                if (mediaProgressBarListener != null) {
                    mediaProgressBarListener.onReset();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        MediaProgressBar.this.setProgress(0);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Queries the player rather than the playing field; an IllegalStateException from a player in
     * a bad state is logged and reported as not playing.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                isPlaying = true;
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, e);
        }

        return isPlaying;
    }

    /* ====== View Lifecycle Events ====== */

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding releases the player only while it is enabled and playing. Becoming visible with
        // no player re-prepares the remembered URI from position 0, not from the old position.
        if (visibility != View.VISIBLE) {
            try {
                if (visibility == View.GONE || visibility == View.INVISIBLE) {
                    if (mediaPlayer != null && isEnabled() && mediaPlayer.isPlaying()) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;

                        if (mediaProgressBarListener != null) {
                            mediaProgressBarListener.onReset();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        } else {
            if (mediaPlayer == null) {
                if (voiceNoteUri != null) {
                    setVoiceNoteUri(voiceNoteUri.toString(), false, 0);
                }
            }
        }
    }

    public void setMediaProgressBarListener(ProgressBarListener mediaProgressBarListener) {
        this.mediaProgressBarListener = mediaProgressBarListener;
    }

    /**
     * Moves only the player; the progress follows on the next timer tick.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Returns 0 without a player. The value suits oldMediaPlayerPosition when restoring through
     * setVoiceNoteUri.
     */
    public int getPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /*
     * Touch input is ignored; the progress is driven by the media player only.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses touches, so the thumb cannot be dragged.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    private void attemptClaimDrag() {}

    /**
     * After notifying the listener it rewinds both the bar and the player to 0, ready for replay.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug(TAG, "onCompletion");
            if (mediaProgressBarListener != null) {
                mediaProgressBarListener.onCompleted();
                MediaProgressBar.this.setProgress(0);
                mediaPlayer.seekTo(0);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mediaProgressBarListener != null) {
                mediaProgressBarListener.onError();
            }
            // Returning false marks the error as unhandled, so MediaPlayer then calls the
            // completion listener.
            return false;
        }
    };

    /**
     * Callbacks for the end of playback, a player error and the release of the player by reset or
     * hiding.
     */
    public interface ProgressBarListener {
        void onCompleted();

        void onError();

        void onReset();
    }
}
