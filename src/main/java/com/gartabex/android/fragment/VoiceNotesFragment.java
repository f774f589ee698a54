/*
 * Records a voice note of at most 60 seconds while the user holds a finger on a ViewFlipper;
 * sliding sideways cancels and lifting finishes. Touch events select a flipper child (0 idle, 1
 * recording, 2 cancel), and setUpViewForChild does the work for each one. Child 1 starts the
 * MediaRecorder and two countdown timers, and child 2 marks the take invalid. Child 0 stops the
 * recorder, hands the file URI to the parent when the take is valid, and prepares a fresh recorder
 * and file. setAudioInformation must have run before a press, because startRecording needs the
 * prepared recorder it creates.
 */
package com.gartabex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.MultiMediaMenuInterface;
import com.gartabex.android.util.AudioUtils;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.view.WaveDrawable;
import com.gartabex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceNotesFragment extends BaseFragment {

    /**
     * 60 000 ms; the progress bar max and both timers use it, so progress is counted in
     * milliseconds.
     */
    final private static int MAX_RECORDING_TIME = 60 * 1000;
    /**
     * Horizontal distance in pixels from the touch-down point at which a move switches to the
     * cancel view.
     */
    final private static int CANCEL_TREESHOLD = 150;
    public static String TAG = "VoiceNotesFragment";
    /**
     * Masked action of the last touch event, updated after every event.
     */
    public int perviousStatus = MotionEvent.ACTION_UP;
    /**
     * X coordinate of the last ACTION_DOWN, or -1 before any press.
     */
    public float downX = -1;
    private MultiMediaMenuInterface parent;
    private ViewFlipper viewFlipper;
    private ProgressBar progressBar;
    private Button recordButton;
    private ImageView recordingButton, cancelRecordingButton;
    private MediaRecorder mRecorder = null;
    private String outputAudioFile;
    private int recordingResult = -1;
    /**
     * Becomes true when child 1 claims the recorder, so getAndSet lets only one selection start
     * it. setAudioInformation replaces it with a new false flag after each take.
     */
    private AtomicBoolean isRecording;
    private boolean isCounterRunning = false;
    /**
     * Wall-clock start of the current take, or -1 when none; stopRecording uses it for its
     * short-take wait.
     */
    private long startingRecordingTime = -1;
    /**
     * False when no audio config exists or prepare failed; child 1 then shows an error instead of
     * recording.
     */
    private boolean shouldRecord = true;
    /**
     * Child 0 sends the file only when this is true; the cancel view, the error path and every
     * reset clear it.
     */
    private boolean isValidRecording = false;
    private int maxAmplitude = 0;
    private int upViewForChild;
    /**
     * Set by the first successful startRecording; nothing in this class clears it.
     */
    private boolean isStarted = false;
    private int minAmplitude = Integer.MAX_VALUE;
    private AudioUtils.AudioConfig audioConfig;
    private OnViewFlipperChildSelected onViewFlipperChildSelected;
    private TextView countTimer;
    private WaveDrawable waveDrawable;
    /**
     * Countdown handler.
     * 1) Sets the countdown text.
     * 2) Triggers the recording to stop at the end.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(MAX_RECORDING_TIME, 300) {

        // Runs about every 300 ms. Elapsed time is the limit minus the time remaining: 42 500 ms
        // remaining gives 17 500 ms elapsed, shown as 00:17 and passed straight to setProgress
        // because the bar's max is also 60 000.
        @Override
        public void onTick(long millisUntilFinished) {
            Logger.debug(TAG, "onTick");
            long millis = (VoiceNotesFragment.MAX_RECORDING_TIME - millisUntilFinished);
            String countdown_text = DateUtils.formatElapsedTime(millis / 1000);
            if (countTimer != null) {
                countTimer.setText(countdown_text);
            }
            progressBar.setProgress((int) millis);
        }

        @Override
        public void onFinish() {
            // At the limit the label is set to 01:00 and the bar filled, since the last tick can
            // fall short of the end.
            String countdown_text = DateUtils.formatElapsedTime(60);
            if (countTimer != null) {
                countTimer.setText(countdown_text);
            }
            progressBar.setProgress(VoiceNotesFragment.MAX_RECORDING_TIME);
            // At the limit the take ends without a lift: the recorder stops and the file goes to
            // the parent here. Clearing isValidRecording afterwards keeps the later ACTION_UP from
            // sending it a second time.
            stopRecording();
            Uri audioNoteUri = Uri.fromFile(new File(outputAudioFile));
            Logger.debug(TAG, "audioNoteUri  " + audioNoteUri.toString());
            parent.onVoiceNoteRecorder(audioNoteUri.toString());
            isValidRecording = false;

        }
    };
    /**
     * Every 400 ms it reads the recorder's peak amplitude since the previous read and drives the
     * wave animation at a tenth of it; the db value is only logged.
     */
    private CountDownTimer countDownAnimation = new CountDownTimer(MAX_RECORDING_TIME, 400) {
        @Override
        public void onTick(final long millisUntilFinished) {
            if (mRecorder != null) {
                int amplitude = mRecorder.getMaxAmplitude();
                double db = (20 * Math.log10((double) maxAmplitude / 2700));
                Logger.debug(TAG, "countDownAnimation db " + db);
                Logger.debug(TAG, "countDownAnimation maxAmplitude " + amplitude);
                if (waveDrawable != null) {
                    waveDrawable.startAnimation(amplitude / 10);
                }
            }
        }

        @Override
        public void onFinish() {

        }
    };

    public static Fragment getInstance() {
        return new VoiceNotesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        /*
         * deal with the feature where a fragment can be embedded within another fragment. so the parent might be an activity or fragment that implements the
         * interface.
         */
        if (getActivity() instanceof MultiMediaMenuInterface) {
            parent = (MultiMediaMenuInterface) getActivity();
        } else if (getParentFragment() instanceof MultiMediaMenuInterface) {
            parent = (MultiMediaMenuInterface) getParentFragment();
        } else {
            // Throwing here means parent is set once the fragment is attached, which onFinish and
            // child 0 depend on.
            throw new ClassCastException("The parent activity/fragment has to implement the MultiMediaMenuInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voice_notes, container, false);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.voice_notes_viewFlipper);
        // Children change only from touch events, never on their own.
        viewFlipper.setAutoStart(false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // The max equals the recording limit, so the timer can pass elapsed milliseconds straight
        // to setProgress.
        progressBar.setMax(MAX_RECORDING_TIME);
        recordButton = (Button) rootView.findViewById(R.id.record_buttons);
        recordingButton = (ImageView) rootView.findViewById(R.id.recording_button);
        cancelRecordingButton = (ImageView) rootView.findViewById(R.id.recording_cancel_button);
        // Prepares the recorder for the first press before touches are enabled.
        setAudioInformation();
        setListeners();
        return rootView;
    }

    /**
     * Picks a new timestamped output path, and when an audio config exists, builds and prepares a
     * MediaRecorder for it. If prepare fails, the recorder is released, the file deleted and
     * shouldRecord cleared. It runs at creation and after every take through resetCountTimer, so
     * each take gets its own file.
     */
    private void setAudioInformation() {
        outputAudioFile = MediaUtil.createOutputUri(createAudioFileName(), "Audio").getPath();
        // A fresh false flag per take; without it, the true left from the previous take would stop
        // child 1 from starting the new recorder.
        isRecording = new AtomicBoolean(false);
        Logger.debug(TAG, "setAudioInformation " + outputAudioFile);
        if ((audioConfig = AudioUtils.getAudioConfig()) == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_record_audio), Toast.LENGTH_SHORT).show();
            shouldRecord = false;
        } else {
            setDataSourceMediaRecorder();
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Logger.error(TAG, "prepare() failed");
                mRecorder.release();
                mRecorder = null;
                (new File(outputAudioFile)).delete();
                shouldRecord = false;
            }
        }

    }

    private void setListeners() {
        viewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug(TAG, "event.getActionMasked()  " + event.getActionMasked());
                // Locks the listener object itself, not the fragment, so it does not share a
                // monitor with stopRecording.
                synchronized (this) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Start recording right away
                            downX = event.getX();
                            // Only the idle view moves to recording; a repeated down event while
                            // recording or cancelling changes nothing.
                            if (viewFlipper.getDisplayedChild() == 0) {
                                viewFlipper.setDisplayedChild(1);
                                onViewFlipperChildSelected.onChildSelected(1);
                            }

                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            // If the finger moves far enough sideways, switch to the cancel view
                            if (Math.abs(downX - event.getX()) >= CANCEL_TREESHOLD) {
                                Logger.debug("VoiceNotesFragment", "cancelling the recording");

                                // Example: a touch down at x=300 that moves to 140 gives 160,
                                // which is at least 150, so it cancels; moving back to 200 gives
                                // 100, and the else branch returns to recording.
                                if (viewFlipper.getDisplayedChild() == 1) {
                                    viewFlipper.setDisplayedChild(2);
                                    onViewFlipperChildSelected.onChildSelected(2);
                                }
                                recordingResult = -1;


                            } else {
                                Logger.debug("VoiceNotesFragment", "continue the recording");
                                // Sliding back inside the threshold reselects child 1, which keeps
                                // the same take because isRecording is already true and the timers
                                // are already running.
                                if (viewFlipper.getDisplayedChild() == 2) {
                                    viewFlipper.setDisplayedChild(1);
                                    onViewFlipperChildSelected.onChildSelected(1);

                                }
                                recordingResult = 0;
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            // Finger lifted: go back to the idle view, which sends or discards the recording
                            viewFlipper.setDisplayedChild(0);
                            onViewFlipperChildSelected.onChildSelected(0);
                        }
                        break;
                    }
                    perviousStatus = event.getActionMasked();
                    // Returning true consumes the gesture, so MOVE and UP events keep arriving
                    // after DOWN.
                    return true;
                }


            }
        });
        // Assigned inside onCreateView, before any touch can be delivered, so the touch listener's
        // calls find it set.
        onViewFlipperChildSelected = new OnViewFlipperChildSelected() {
            @Override
            public void onChildSelected(int id) {
                setUpViewForChild(id);
            }
        };
    }

    /**
     * Stops both timers, clears progress and the start time, then has setAudioInformation prepare
     * a new recorder and file for the next take.
     */
    private void resetCountTimer() {
        countDownTimer.cancel();
        countDownAnimation.cancel();
        startingRecordingTime = -1;
        isCounterRunning = false;
        progressBar.setProgress(0);
        setAudioInformation();
    }

    private void setUpViewForChild(int id) {
        Logger.debug(TAG, "setUpViewForChild ");
        switch (id) {
            case 0: {
                // Lifting the finger stops the recorder first. The file goes to the parent only if
                // the take is still valid; everything is then reset for the next press.
                if (isStarted) {
                    stopRecording();
                }
                // After the recording was done, the parent activity should be notified so that they can handle it (e.g. start transfer)
                if (isValidRecording) {
                    Uri audioNoteUri = Uri.fromFile(new File(outputAudioFile));
                    Logger.debug(TAG, "audioNoteUri  " + audioNoteUri.toString());
                    parent.onVoiceNoteRecorder(audioNoteUri.toString());
                }
                // The reset also runs for cancelled or failed takes, so every lift leaves a
                // prepared recorder and zeroed progress.
                resetCountTimer();
                isValidRecording = false;
                break;
            }
            case 1: {
                // getAndSet claims the recorder atomically, so only the first child-1 selection of
                // a take tries to start it. If the start fails, the flag is set back to false
                // below and the code falls through to the error toast.
                if (shouldRecord && !isRecording.getAndSet(true)) {                                                                              //indicates to turn on recording
                    if (startRecording()) {
                        Logger.debug(TAG, "startRecording()");
                        countTimer = (TextView) viewFlipper.getChildAt(id).findViewById(R.id.record_time_textView);
                        // Tints the progress bar red and puts an animated wave behind the record
                        // button; WaveDrawable is only used from API 11 (HONEYCOMB) up.
                        progressBar.getProgressDrawable().setColorFilter(
                                Color.parseColor("#E93E3E"), android.graphics.PorterDuff.Mode.SRC_IN);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            waveDrawable = new WaveDrawable(getResources().getColor(R.color.black_next_plus_subtitle_color), 300);
                            waveDrawable.setWaveInterpolator(new LinearInterpolator());
                            waveDrawable.startAnimation();
                            recordingButton.setBackgroundDrawable(waveDrawable);
                        }

                        // isCounterRunning stops a return from the cancel view from restarting the
                        // timers in the middle of a take.
                        if (!isCounterRunning) {
                            isCounterRunning = true;
                            startingRecordingTime = System.currentTimeMillis();
                            countDownTimer.start();
                            countDownAnimation.start();
                        }
                        isValidRecording = true;
                        break;
                    }
                    isRecording.set(false);
                }
                // Reached both when a running take is reselected after cancel and right after a
                // failed start, when the flag has just been set back to false.
                if (isRecording.get() /* if it is already running than allow it to continue working. */) {
                    countTimer = (TextView) viewFlipper.getChildAt(id).findViewById(R.id.record_time_textView);
                    progressBar.getProgressDrawable().setColorFilter(
                            Color.parseColor("#E93E3E"), android.graphics.PorterDuff.Mode.SRC_IN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        waveDrawable = new WaveDrawable(getResources().getColor(R.color.black_next_plus_subtitle_color), 300);
                        waveDrawable.setWaveInterpolator(new LinearInterpolator());
                        waveDrawable.startAnimation();
                        recordingButton.setBackgroundDrawable(waveDrawable);
                    }
                    if (!isCounterRunning) {
                        isCounterRunning = true;
                        startingRecordingTime = System.currentTimeMillis();
                        countDownTimer.start();
                        countDownAnimation.start();
                    }
                    isValidRecording = true;
                    break;
                } else {
                    // Reached when recording is disabled or could not start. The take is marked invalid, so lifting
                    // delivers nothing.
                    Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_record_audio), Toast.LENGTH_SHORT).show();
                }
                isValidRecording = false;

                break;
            }
            case 2: {
                // The cancel view has its own timer label, and countTimer is switched so ticks
                // update it. The recorder keeps running; only clearing isValidRecording makes the
                // lift discard the take.
                countTimer = (TextView) viewFlipper.getChildAt(id).findViewById(R.id.recording_cancel_textView);
                progressBar.getProgressDrawable().setColorFilter(
                        Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    waveDrawable = new WaveDrawable(Color.parseColor("#ed6363"), 300);
                    waveDrawable.setWaveInterpolator(new LinearInterpolator());
                    cancelRecordingButton.setBackgroundDrawable(waveDrawable);
                    waveDrawable.startAnimation();
                }
                isValidRecording = false;

                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * A convenience method to create the output audio file name.
     *
     * @return output audio file name
     */
    private String createAudioFileName() {
        // The name follows MP4_yyyyMMdd_HHmmss.mp4 in the device's default time zone, so it is
        // unique only to the second.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "MP4_" + timeStamp + ".mp4";
    }

    /**
     * Starts recording.
     */
    private boolean startRecording() {
        // A null recorder means setup failed or a previous stop released it; the caller treats
        // false as unable to record.
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.start();
        } catch (final Exception e) {
            Logger.error(TAG, "start() failed");
            if (mRecorder != null) {
                // After a failed start, the recorder is reset and the partial file deleted; the
                // false result sends the caller to its error path.
                mRecorder.reset();
            }
            (new File(outputAudioFile)).delete();
            return false;
        }
        isStarted = true;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any live recorder and the countdown on teardown so the microphone is released; the
        // animation timer is cancelled on its own because stopRecording cancels only the
        // countdown.
        if (isCounterRunning || isValidRecording || mRecorder != null) {
            stopRecording();
        }
        countDownAnimation.cancel();
    }

    /**
     * MediaRecorder requires this order: source, then output format, then file and encoder, all
     * before prepare. The sampling rate comes from the config that the caller has checked for
     * null.
     */
    private void setDataSourceMediaRecorder() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(outputAudioFile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioSamplingRate(audioConfig.sample_rate);
    }

    /**
     * Stops recording.
     */
    private void stopRecording() {
        synchronized (this) {
            Logger.debug(TAG, "stopRecording()");
            // A take shorter than 700 ms waits 300 ms before stopping, and wait releases the lock
            // meanwhile. With startingRecordingTime at -1 the difference is huge, so there is no
            // wait. MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
            // and the catch below logs it.
            if ((System.currentTimeMillis() - startingRecordingTime) < 700) {
                synchronized (this) {
                    try {
                        this.wait(300);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                }
            }

            // Any current recorder is stopped and released. A failed stop is logged and release still
            // runs, after which mRecorder stays null until the next setAudioInformation.
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException stopException) {
                    Logger.error(TAG, stopException);
                }
                mRecorder.release();
                mRecorder = null;
            }
            // Only the countdown is cancelled here; the animation timer stops in resetCountTimer
            // or onDestroy.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * Lets the touch listener pass the selected flipper child to setUpViewForChild.
     */
    private interface OnViewFlipperChildSelected {
        void onChildSelected(int id);
    }
}
