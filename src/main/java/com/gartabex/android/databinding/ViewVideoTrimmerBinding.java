/*
 * Holds typed references to the view_video_trimmer layout: a ProgressBar, a LinearLayout that
 * holds images, and two plain Views for the trim start and end. Static inflate and bind methods
 * return them in this type. The inflate overloads lead to DataBindingUtil.inflate and the bind
 * overloads to ViewDataBinding.bind, each with this layout id. Overloads missing a component use
 * DataBindingUtil.getDefaultComponent(). The protected constructor lets only a subclass supply the
 * four views.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gartabex.android.R;

public abstract class ViewVideoTrimmerBinding extends ViewDataBinding {
    @NonNull
    public final ProgressBar loadingSpinner;

    @NonNull
    public final View videoTrimEnd;

    @NonNull
    public final LinearLayout videoTrimImageHolder;

    @NonNull
    public final View videoTrimStart;

    /**
     * The four views are stored unchanged in final fields. videoTrimStart and videoTrimEnd are
     * plain Views, so only View methods are available on them without a cast.
     */
    protected ViewVideoTrimmerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                      ProgressBar loadingSpinner, View videoTrimEnd, LinearLayout videoTrimImageHolder,
                                      View videoTrimStart) {
        super(bindingComponent, root, localFieldCount);
        this.loadingSpinner = loadingSpinner;
        this.videoTrimEnd = videoTrimEnd;
        this.videoTrimImageHolder = videoTrimImageHolder;
        this.videoTrimStart = videoTrimStart;
    }

    @NonNull
    public static ViewVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                  boolean attachToRoot) {
        // Delegates with the default component, which is null unless one was installed.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                  boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The cast depends on the binding for view_video_trimmer subclassing this type.
        // attachToRoot true adds the tree to root; false uses root only for layout parameters.
        return (ViewVideoTrimmerBinding)DataBindingUtil.inflate(inflater, R.layout.view_video_trimmer, root, attachToRoot,
                bindingComponent);
    }

    @NonNull
    public static ViewVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater) {
        // No-parent form using the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent
            bindingComponent) {
        // Inflates detached with no parent, so the caller must attach getRoot() to a container.
        return (ViewVideoTrimmerBinding)DataBindingUtil.inflate(inflater, R.layout.view_video_trimmer, null, false,
                bindingComponent);
    }

    public static ViewVideoTrimmerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ViewVideoTrimmerBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // view must be the root of an inflated view_video_trimmer layout, because the lookup is
        // keyed on that layout id.
        return (ViewVideoTrimmerBinding)bind(bindingComponent, view, R.layout.view_video_trimmer);
    }
}
