/*
 * Gives typed access to the three LinearLayouts of the fragment_marketplace layout, named refill,
 * subscribe and swap. It also offers static inflate and bind methods that return them in this
 * type. The inflate overloads funnel into DataBindingUtil.inflate with this layout id, and the
 * bind overloads into ViewDataBinding.bind. Forms that omit the component use
 * DataBindingUtil.getDefaultComponent(). A subclass supplies the views through the protected
 * constructor.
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

import com.gartabex.android.R;

public abstract class FragmentMarketplaceBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout marketplaceRefill;

    @NonNull
    public final LinearLayout marketplaceSubscribe;

    @NonNull
    public final LinearLayout marketplaceSwap;

    /**
     * The three views are stored unchanged in final fields. localFieldCount is passed to
     * ViewDataBinding as the number of observable fields to track.
     */
    protected FragmentMarketplaceBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , LinearLayout marketplaceRefill, LinearLayout marketplaceSubscribe, LinearLayout marketplaceSwap) {
        super(bindingComponent, root, localFieldCount);
        this.marketplaceRefill = marketplaceRefill;
        this.marketplaceSubscribe = marketplaceSubscribe;
        this.marketplaceSwap = marketplaceSwap;
    }

    @NonNull
    public static FragmentMarketplaceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                     boolean attachToRoot) {
        // Forwards with the default component, which is null unless one was installed through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMarketplaceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                                     boolean attachToRoot, @Nullable DataBindingComponent
                                                             bindingComponent) {
        // The cast relies on the binding created for fragment_marketplace being a subclass of this
        // type. When attachToRoot is false, root only provides layout parameters.
        return (FragmentMarketplaceBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_marketplace, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentMarketplaceBinding inflate(@NonNull LayoutInflater inflater) {
        // No-parent form that also uses the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentMarketplaceBinding inflate(@NonNull LayoutInflater inflater, @Nullable
            DataBindingComponent bindingComponent) {
        // Inflates without a parent and without attaching, so the caller must place getRoot() in a
        // container.
        return (FragmentMarketplaceBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_marketplace, null, false
                , bindingComponent);
    }

    public static FragmentMarketplaceBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentMarketplaceBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // view must be the root of an inflated fragment_marketplace layout, since the lookup is
        // keyed on that id.
        return (FragmentMarketplaceBinding)bind(bindingComponent, view, R.layout.fragment_marketplace);
    }
}
