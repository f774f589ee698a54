/*
 * Gives typed access to the close button of the dialog_fragment_no_balance_alert layout through
 * the data binding library. inflate overloads build the view tree together with its binding, bind
 * overloads wrap a view that was inflated from this layout earlier, and the variants without a
 * component pass DataBindingUtil's default one.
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
 * Typed holder for dialog_fragment_no_balance_alert (the no-balance alert).
 */
public abstract class DialogFragmentNoBalanceAlertBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView closeButton;

    /**
     * The close button is the only view reference this class keeps; a subclass resolves it from
     * the layout and passes it in.
     */
    protected DialogFragmentNoBalanceAlertBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            android.widget.ImageView closeButton) {
        super(bindingComponent, root, localFieldCount);
        this.closeButton = closeButton;
    }

    @NonNull
    public static DialogFragmentNoBalanceAlertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Setting attachToRoot adds the inflated tree to root; otherwise root just provides layout
     * parameters.
     */
    @NonNull
    public static DialogFragmentNoBalanceAlertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return (DialogFragmentNoBalanceAlertBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_no_balance_alert, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFragmentNoBalanceAlertBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogFragmentNoBalanceAlertBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and unattached, leaving the caller to place the returned root
        // view.
        return (DialogFragmentNoBalanceAlertBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_no_balance_alert, null, false, bindingComponent);
    }

    public static DialogFragmentNoBalanceAlertBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static DialogFragmentNoBalanceAlertBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Uses this layout's id so the binding created for view belongs to
        // dialog_fragment_no_balance_alert, matching the cast.
        return (DialogFragmentNoBalanceAlertBinding) bind(bindingComponent, view, R.layout.dialog_fragment_no_balance_alert);
    }
}
