/*
 * Exposes typed, non-null references to the views of the activity_camera layout through the data
 * binding library. The inflate overloads inflate the layout and return its binding, and the bind
 * overloads attach a binding to a view already inflated from that layout; the overloads without a
 * component fall back to DataBindingUtil's default component. The constructor only stores the view
 * references passed in by a subclass.
 */
package com.gartabex.android.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.R;

/**
 * Typed holder for activity_camera (the video capture screen).
 */
public abstract class ActivityCameraBinding extends ViewDataBinding {
    @NonNull
    public final com.wonderkiln.camerakit.CameraView camera;

    @NonNull
    public final android.widget.ImageView cameraClose;

    @NonNull
    public final android.widget.TextView cameraCountdown;

    @NonNull
    public final android.widget.ImageView cameraFlash;

    @NonNull
    public final android.widget.ImageView cameraFlip;

    /**
     * A plain View rather than an ImageView, unlike the other controls.
     */
    @NonNull
    public final android.view.View cameraFrontFlash;

    @NonNull
    public final android.widget.ImageView cameraRecordVideo;

    /**
     * localFieldCount is the number of observable fields the subclass tracks; the view arguments
     * arrive already resolved from the layout.
     */
    protected ActivityCameraBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            com.wonderkiln.camerakit.CameraView camera, android.widget.ImageView cameraClose, android.widget.TextView cameraCountdown, android.widget.ImageView cameraFlash, android.widget.ImageView cameraFlip, android.view.View cameraFrontFlash, android.widget.ImageView cameraRecordVideo) {
        super(bindingComponent, root, localFieldCount);
        this.camera = camera;
        this.cameraClose = cameraClose;
        this.cameraCountdown = cameraCountdown;
        this.cameraFlash = cameraFlash;
        this.cameraFlip = cameraFlip;
        this.cameraFrontFlash = cameraFrontFlash;
        this.cameraRecordVideo = cameraRecordVideo;
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * With attachToRoot true the inflated view is added to root; with false, root only supplies
     * layout parameters.
     */
    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return (ActivityCameraBinding) DataBindingUtil.inflate(inflater, R.layout.activity_camera, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, so the caller must attach the returned root view and give it
        // layout parameters.
        return (ActivityCameraBinding) DataBindingUtil.inflate(inflater, R.layout.activity_camera, null, false, bindingComponent);
    }

    public static ActivityCameraBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityCameraBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Passes activity_camera's id so the binding created for view belongs to this layout,
        // which the cast relies on.
        return (ActivityCameraBinding) bind(bindingComponent, view, R.layout.activity_camera);
    }
}
