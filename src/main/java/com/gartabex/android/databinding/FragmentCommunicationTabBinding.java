/*
 * Wraps the fragment_communication_tab layout, holding its AppBarLayout, TabLayout, ViewPager and
 * CoordinatorLayout as non-null public fields so callers reach them without findViewById. Four
 * inflate overloads and two bind overloads each reduce to one DataBindingUtil or ViewDataBinding
 * call with this layout id. The shorter forms insert DataBindingUtil.getDefaultComponent() or a
 * null parent. Only a subclass can call the protected constructor, and it must hand over each view
 * already cast to the field's type.
 */
package com.gartabex.android.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.R;

public abstract class FragmentCommunicationTabBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final TabLayout communicationTabs;

    @NonNull
    public final ViewPager communicationViewPager;

    @NonNull
    public final CoordinatorLayout mainContent;

    /**
     * localFieldCount goes to ViewDataBinding as the number of observable fields to watch. Each
     * view is kept exactly as passed, and the fields are final, so they cannot be swapped after
     * construction.
     */
    protected FragmentCommunicationTabBinding(DataBindingComponent bindingComponent, View root,
                                              int localFieldCount, AppBarLayout appbar, TabLayout communicationTabs,
                                              ViewPager communicationViewPager, CoordinatorLayout mainContent) {
        super(bindingComponent, root, localFieldCount);
        this.appbar = appbar;
        this.communicationTabs = communicationTabs;
        this.communicationViewPager = communicationViewPager;
        this.mainContent = mainContent;
    }

    @NonNull
    public static FragmentCommunicationTabBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup root, boolean attachToRoot) {
        // Same as the four-argument form, using the process-wide default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentCommunicationTabBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup root, boolean attachToRoot,
                                                          @Nullable DataBindingComponent bindingComponent) {
        // The returned object is cast, which works only when this layout's binding is a subclass
        // of this type. attachToRoot decides whether the inflated tree is added to root or only
        // measured against it.
        return (FragmentCommunicationTabBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_communication_tab,
                root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentCommunicationTabBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent and the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentCommunicationTabBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable DataBindingComponent bindingComponent) {
        // With a null parent and attachToRoot false, the caller must attach getRoot() to a
        // container itself.
        return (FragmentCommunicationTabBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_communication_tab, null,
                false, bindingComponent);
    }

    public static FragmentCommunicationTabBinding bind(@NonNull View view) {
        // Binds a view that was inflated elsewhere, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentCommunicationTabBinding bind(@NonNull View view,
                                                       @Nullable DataBindingComponent bindingComponent) {
        // The lookup uses fragment_communication_tab, so view has to be the root of that layout
        // for the cast to succeed.
        return (FragmentCommunicationTabBinding)bind(bindingComponent, view, R.layout.fragment_communication_tab);
    }
}
