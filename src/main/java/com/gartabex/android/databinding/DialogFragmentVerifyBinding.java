/*
 * Gives typed, non-null access to the add-email, add-number and cancel text views and the
 * number/email container of the dialog_fragment_verify layout. inflate overloads create the view
 * tree together with its binding, bind overloads wrap a view already inflated from the layout, and
 * the overloads that take no component use DataBindingUtil's default one.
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
 * Typed holder for dialog_fragment_verify (the verify email/number dialog).
 */
public abstract class DialogFragmentVerifyBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView verifyAddEmail;

    @NonNull
    public final android.widget.TextView verifyAddNumber;

    @NonNull
    public final android.widget.TextView verifyCancel;

    @NonNull
    public final android.widget.LinearLayout verifyNumberEmailContainer;

    /**
     * Only stores the four view references a subclass resolved; localFieldCount is the count of
     * observable fields that subclass tracks.
     */
    protected DialogFragmentVerifyBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            android.widget.TextView verifyAddEmail, android.widget.TextView verifyAddNumber, android.widget.TextView verifyCancel, android.widget.LinearLayout verifyNumberEmailContainer) {
        super(bindingComponent, root, localFieldCount);
        this.verifyAddEmail = verifyAddEmail;
        this.verifyAddNumber = verifyAddNumber;
        this.verifyCancel = verifyCancel;
        this.verifyNumberEmailContainer = verifyNumberEmailContainer;
    }

    @NonNull
    public static DialogFragmentVerifyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * attachToRoot true adds the inflated tree to root; false uses root only for layout parameters
     * and leaves attaching to the caller.
     */
    @NonNull
    public static DialogFragmentVerifyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return (DialogFragmentVerifyBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_verify, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFragmentVerifyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogFragmentVerifyBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // No parent is given, so the returned root view is unattached and has no parent-derived
        // layout parameters.
        return (DialogFragmentVerifyBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_verify, null, false, bindingComponent);
    }

    public static DialogFragmentVerifyBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static DialogFragmentVerifyBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Passes dialog_fragment_verify's id so the binding created for view is of this layout,
        // which the cast depends on.
        return (DialogFragmentVerifyBinding) bind(bindingComponent, view, R.layout.dialog_fragment_verify);
    }
}
