/*
 * Full-screen video recording screen, opened for a result. onCreate binds the views, builds the
 * countdown timer and subscribes throttled click streams for flip, flash, record and close; every
 * subscription goes into one CompositeDisposable that onDestroy disposes. The first press on
 * record starts capture into a new file and starts the countdown; a second press or the timer
 * finishing stops capture. When the camera delivers the video, a CameraPreviewDialogFragment plays
 * it, and its confirm stream ends the activity with the URI under EXTRA_VIDEO_URI. The preview
 * fragment is saved and restored with the instance state so its confirm subscription can be
 * attached again. Flash uses the camera flash on the back camera and full screen brightness plus
 * an overlay on the front camera.
 */
package com.gartabex.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.jakewharton.rxbinding2.view.RxView;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.databinding.ActivityCameraBinding;
import com.gartabex.android.util.MediaUtil;
import com.wonderkiln.camerakit.CameraView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends BaseActivity {

    public static final String TAG = "CameraFragment";

    public static final String EXTRA_VIDEO_URI = "com.gartabex.android.camera.EXTRA_VIDEO_URI";

    /**
     * In milliseconds. Integer division gives 30400 / 1000 = 30, so the idle display reads
     * "00:30".
     */
    private static final int COUNTDOWN_START_TIME = 30400;

    private boolean isRecording = false;

    private boolean useFlash;

    /**
     * The brightness that is put back when the front flash goes off. It keeps 0.5 until the front
     * flash first saves the real value.
     */
    private float originalBrightness = 0.5f;

    private CompositeDisposable compositeDisposable;

    private View frontFlash;

    private CameraView cameraView;

    private ImageView flashIcon;

    private TextView countDownDisplay;

    private View recordVideo;

    private CountDownTimer countDownTimer;

    private CameraPreviewDialogFragment cameraPreview;

    /**
     * The caller reads the video URI from EXTRA_VIDEO_URI when the result is RESULT_OK.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCameraBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_camera);

        this.cameraView = binding.camera;
        this.flashIcon = binding.cameraFlash;
        this.countDownDisplay = binding.cameraCountdown;
        this.recordVideo = binding.cameraRecordVideo;
        this.frontFlash = binding.cameraFrontFlash;

        // The flip button is shown only when the device reports more than one camera.
        binding.cameraFlip.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);

        setupCountDown();

        // With throttleFirst, taps within 2 seconds of an accepted flip are dropped. takeUntil
        // ends the stream when the button detaches.
        addToDisposables(RxView.clicks(binding.cameraFlip)
                .takeUntil(RxView.detaches(binding.cameraFlip))
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> toggleFacing()));

        addToDisposables(RxView.clicks(flashIcon)
                .takeUntil(RxView.detaches(binding.cameraFlash))
                .throttleFirst(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> toggleFlash()));

        addToDisposables(RxView.clicks(recordVideo)
                .takeUntil(RxView.detaches(binding.cameraRecordVideo))
                .throttleFirst(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> toggleRecording()));

        // Close finishes the activity without calling setResult, so the caller gets the default
        // canceled result.
        addToDisposables(RxView.clicks(binding.cameraClose)
                .takeUntil(RxView.detaches(binding.cameraRecordVideo))
                .throttleFirst(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> this.finish()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause.
        this.cameraView.start();
    }

    @Override
    public void onPause() {
        // The timer is reset before the camera stops, so onFinish cannot call toggleRecording on a
        // stopped camera.
        this.resetTimer();
        this.cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The disposable set is created by the first addToDisposables call in onCreate, so it
        // exists here.
        this.compositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system UI is hidden again each time the window regains focus.
        if (hasFocus) {
            this.hideSystemUI();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The preview is saved only while it is added to the fragment manager, since putFragment
        // stores a reference to an attached fragment.
        Optional.ofNullable(this.cameraPreview)
                .filter(fragment -> this.cameraPreview.isAdded())
                .ifPresent(fragment -> {
                    getSupportFragmentManager().putFragment(outState, CameraPreviewDialogFragment.TAG, this.cameraPreview);
                });
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This returns null when no preview was saved. A restored preview needs its confirm
        // subscription again, because the previous activity disposed its own subscriptions in
        // onDestroy.
        this.cameraPreview = (CameraPreviewDialogFragment) getSupportFragmentManager().getFragment(savedInstanceState, CameraPreviewDialogFragment.TAG);
        Optional.ofNullable(this.cameraPreview)
                .ifPresent(fragment -> {
                    attachPreviewObservable();
                });
    }

    private void addToDisposables(Disposable disposable) {
        // The set is created on first use, which is the first subscription in onCreate.
        if (this.compositeDisposable == null) {
            this.compositeDisposable = new CompositeDisposable();
        }
        this.compositeDisposable.add(disposable);
    }

    private void setupCountDown() {
        // Ticks every 1000 ms. For example, 29,400 ms remaining gives 29 and displays "00:29".
        countDownTimer = new CountDownTimer(COUNTDOWN_START_TIME, 1000) {
            public void onTick(long millisUntilFinished) {
                String time = String.format(Locale.getDefault(), "00:%02d", millisUntilFinished / 1000);
                countDownDisplay.setText(time);
            }

            public void onFinish() {
                // When the countdown runs out, this stops the recording exactly as a second press
                // would.
                toggleRecording();
            }
        };
    }

    private void toggleRecording() {
        if (isRecording) {
            isRecording = false;
            this.recordVideo.setActivated(false);
            countDownTimer.cancel();
            // Stopping capture leads the camera to call the captureVideo callback, which shows the
            // preview.
            cameraView.stopVideo();
        } else {
            isRecording = true;
            this.recordVideo.setActivated(true);
            // Each recording gets a new output file in "Videos". The same file is later passed to
            // the preview as its URI.
            final File tmpVideo = MediaUtil.createOutputFile(MediaUtil.createVideoFileName(), "Videos");
            // This callback shows the preview, subscribes to its confirm stream, and resets the
            // timer display and flag.
            cameraView.captureVideo(tmpVideo, video -> {
                cameraPreview = CameraPreviewDialogFragment.newInstance(Uri.fromFile(tmpVideo));
                cameraPreview.show(getSupportFragmentManager(), TAG);
                attachPreviewObservable();
                resetTimer();
            });
            // The countdown starts only after capture has been requested.
            countDownTimer.start();
        }
    }

    private void attachPreviewObservable() {
        addToDisposables(cameraPreview.getVideoConfirmObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoUri -> {
                    cameraPreview.dismissAllowingStateLoss();
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_VIDEO_URI, videoUri);
                    setResult(RESULT_OK, intent);
                    finish();
                }));
    }

    private void toggleFacing() {
        this.cameraView.toggleFacing();
        // Flash must be reapplied after flipping, because the back camera uses the camera flash
        // and the front camera uses the screen.
        updateFlashState();
    }

    private void toggleFlash() {
        useFlash = !useFlash;
        updateFlashState();
        int flashIconId = this.useFlash ? R.drawable.ic_flash_on_vector : R.drawable.ic_flash_off_vector;
        flashIcon.setImageDrawable(ContextCompat.getDrawable(this, flashIconId));
    }

    private void updateFlashState() {
        if (cameraView.isFacingBack()) {
            cameraView.setFlash(this.useFlash ? 3 : 0);
            // Brightness forced by the front flash is put back to the saved value.
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Brightness is restored only when it is still at full override, so an unchanged
            // window is left alone.
            if (layoutParams.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) {
                layoutParams.screenBrightness = originalBrightness;
                window.setAttributes(layoutParams);
            }
            this.frontFlash.setVisibility(View.GONE);
        } else {
            if (this.useFlash) {
                Window window = getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // The current brightness is saved before it is forced to full, so turning the
                // flash off or flipping back can restore it.
                originalBrightness = layoutParams.screenBrightness;
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                window.setAttributes(layoutParams);
                this.frontFlash.setVisibility(View.VISIBLE);
            } else {
                Window window = getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = originalBrightness;
                window.setAttributes(layoutParams);
                this.frontFlash.setVisibility(View.GONE);
            }
        }
    }

    private void resetTimer() {
        isRecording = false;
        this.countDownTimer.cancel();
        // Shows the starting time, "00:30", because 30400 / 1000 = 30.
        this.countDownDisplay.setText(String.format(Locale.getDefault(), "00:%02d", COUNTDOWN_START_TIME / 1000));
    }

}
