// Stand-in for camerakit's CameraView (a camera device). It keeps facing and flash state;
// captureVideo writes an empty clip file and calls back when stopVideo() ends the recording.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class CameraView extends FrameLayout {
    private boolean facingBack = true;
    private int flash;
    private boolean started;
    private CameraKitEventCallback<CameraKitVideo> videoCallback;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void toggleFacing() {
        facingBack = !facingBack;
    }

    public boolean isFacingBack() {
        return facingBack;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void captureVideo(File file, CameraKitEventCallback<CameraKitVideo> callback) {
        this.videoCallback = callback;
        try {
            file.createNewFile();
        } catch (IOException ignored) {
            // the clip stays absent; the callback still reports the end of the recording
        }
    }

    public void stopVideo() {
        CameraKitEventCallback<CameraKitVideo> callback = videoCallback;
        videoCallback = null;
        if (callback != null) {
            callback.callback(new CameraKitVideo());
        }
    }
}
