/*
 * Exposes the view_smart_reply_container layout as two typed fields: a RecyclerView and the
 * FrameLayout that serves as the layout's root. Static inflate and bind methods return them in
 * this type. Every inflate path ends in DataBindingUtil.inflate with this layout id, and every
 * bind path ends in ViewDataBinding.bind. The short forms substitute
 * DataBindingUtil.getDefaultComponent() or a null, unattached parent. The protected constructor is
 * for subclasses, which pass the views already cast.
 */
package com.gartabex.android.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartabex.android.R;

public abstract class ViewSmartReplyContainerBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView smartReplyContainerRecycler;

    @NonNull
    public final FrameLayout smartReplyContainerRoot;

    /**
     * The two views are kept in final fields exactly as passed. localFieldCount goes to
     * ViewDataBinding as the number of observed fields.
     */
    protected ViewSmartReplyContainerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                             RecyclerView smartReplyContainerRecycler, FrameLayout smartReplyContainerRoot) {
        super(bindingComponent, root, localFieldCount);
        this.smartReplyContainerRecycler = smartReplyContainerRecycler;
        this.smartReplyContainerRoot = smartReplyContainerRoot;
    }

    @NonNull
    public static ViewSmartReplyContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                         boolean attachToRoot) {
        // Uses the default component, which is null unless the app set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewSmartReplyContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                         boolean attachToRoot, @Nullable DataBindingComponent
                                                                 bindingComponent) {
        // The cast holds only if this layout's binding subclasses this type. attachToRoot false
        // means root only shapes layout parameters.
        return (ViewSmartReplyContainerBinding)DataBindingUtil.inflate(inflater, R.layout.view_smart_reply_container,
                root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewSmartReplyContainerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, using the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewSmartReplyContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable
            DataBindingComponent bindingComponent) {
        // Neither parented nor attached, so the caller must add getRoot() to a container.
        return (ViewSmartReplyContainerBinding)DataBindingUtil.inflate(inflater, R.layout.view_smart_reply_container,
                null, false, bindingComponent);
    }

    public static ViewSmartReplyContainerBinding bind(@NonNull View view) {
        // Binds an existing view with the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ViewSmartReplyContainerBinding bind(@NonNull View view, @Nullable DataBindingComponent
            bindingComponent) {
        // view must be the root of an inflated view_smart_reply_container layout for the lookup
        // and cast to succeed.
        return (ViewSmartReplyContainerBinding)bind(bindingComponent, view, R.layout.view_smart_reply_container);
    }
}
