/*
 * Typed access to the three views of the camera preview dialog: the clip's video view plus the
 * confirm and undo image views. Every static inflate and bind passes this layout id to
 * DataBindingUtil and casts the returned binding to this type. Overloads without a component use
 * DataBindingUtil's default component. A concrete subclass hands the already-found views to the
 * protected constructor.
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
 * Typed holder for dialog_fragment_camera_preview (the recorded clip preview).
 */
public abstract class DialogFragmentCameraPreviewBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView previewConfirmVideo;

    @NonNull
    public final android.widget.ImageView previewUndoVideo;

    @NonNull
    public final android.widget.VideoView previewVideoView;

    /**
     * The views are stored once in final fields, so a binding keeps pointing at the same views for
     * its whole life.
     */
    protected DialogFragmentCameraPreviewBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            android.widget.ImageView previewConfirmVideo, android.widget.ImageView previewUndoVideo, android.widget.VideoView previewVideoView) {
        super(bindingComponent, root, localFieldCount);
        this.previewConfirmVideo = previewConfirmVideo;
        this.previewUndoVideo = previewUndoVideo;
        this.previewVideoView = previewVideoView;
    }

    @NonNull
    public static DialogFragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * With attachToRoot true, the inflated layout is added to root. Otherwise root, if given, only
     * shapes the new views' layout parameters.
     */
    @NonNull
    public static DialogFragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return (DialogFragmentCameraPreviewBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_camera_preview, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogFragmentCameraPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // This has no parent and does not attach, so the caller must add getRoot() to the screen
        // itself.
        return (DialogFragmentCameraPreviewBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_camera_preview, null, false, bindingComponent);
    }

    public static DialogFragmentCameraPreviewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view should be the root of a dialog_fragment_camera_preview layout, since the layout id
     * decides which binding class comes back.
     */
    public static DialogFragmentCameraPreviewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return (DialogFragmentCameraPreviewBinding) bind(bindingComponent, view, R.layout.dialog_fragment_camera_preview);
    }
}
