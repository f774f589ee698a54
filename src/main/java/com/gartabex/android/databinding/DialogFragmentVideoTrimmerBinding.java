/*
 * Exposes the five views of the dialog_fragment_video_trimmer layout (a loading FrameLayout,
 * confirm and undo ImageViews, a VideoView and a VideoTrimView) as public final fields. Static
 * inflate and bind entry points return those views wrapped in this type. Every inflate overload
 * ends in DataBindingUtil.inflate with this layout id, and every bind overload ends in
 * ViewDataBinding.bind. Overloads without a DataBindingComponent fill in
 * DataBindingUtil.getDefaultComponent(). The constructor is protected, so instances come from a
 * subclass that those calls create, not from callers directly.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.gartabex.android.R;
import com.gartabex.android.video.VideoTrimView;

public abstract class DialogFragmentVideoTrimmerBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout loadingSpinner;

    @NonNull
    public final ImageView previewConfirmVideo;

    @NonNull
    public final ImageView previewUndoVideo;

    @NonNull
    public final VideoView previewVideoView;

    @NonNull
    public final VideoTrimView videoTrimView;

    /**
     * localFieldCount tells ViewDataBinding how many observable fields the binding tracks. The
     * views are stored as given, so a subclass must pass them already cast to these exact types.
     */
    protected DialogFragmentVideoTrimmerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , FrameLayout loadingSpinner, ImageView previewConfirmVideo, ImageView previewUndoVideo, VideoView
                                                        previewVideoView, VideoTrimView videoTrimView) {
        super(bindingComponent, root, localFieldCount);
        this.loadingSpinner = loadingSpinner;
        this.previewConfirmVideo = previewConfirmVideo;
        this.previewUndoVideo = previewUndoVideo;
        this.previewVideoView = previewVideoView;
        this.videoTrimView = videoTrimView;
    }

    @NonNull
    public static DialogFragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                            boolean attachToRoot) {
        // Delegates to the four-argument overload with the default component, which stays null
        // unless the app installed one through DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogFragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup
            root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The cast holds only if the binding DataBindingUtil creates for this layout is a subclass
        // of this type. With attachToRoot true the tree is added to root; with false, root only
        // supplies layout parameters.
        return (DialogFragmentVideoTrimmerBinding)DataBindingUtil.inflate(inflater, R.layout
                .dialog_fragment_video_trimmer, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogFragmentVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable
            DataBindingComponent bindingComponent) {
        // Passes a null parent and attachToRoot false, so the returned tree has no parent and the
        // caller must add binding.getRoot() to a container itself.
        return (DialogFragmentVideoTrimmerBinding)DataBindingUtil.inflate(inflater, R.layout
                .dialog_fragment_video_trimmer, null, false, bindingComponent);
    }

    public static DialogFragmentVideoTrimmerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static DialogFragmentVideoTrimmerBinding bind(@NonNull View view, @Nullable DataBindingComponent
            bindingComponent) {
        // The view must be the root of an inflated dialog_fragment_video_trimmer layout, because
        // the lookup is keyed on that layout id.
        return (DialogFragmentVideoTrimmerBinding)bind(bindingComponent, view, R.layout
                .dialog_fragment_video_trimmer);
    }
}
