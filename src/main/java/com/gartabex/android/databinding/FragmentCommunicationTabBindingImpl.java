/*
 * Concrete binding for fragment_communication_tab. It maps the root ConstraintLayout and four
 * id-bearing views into one array, passes them to the parent constructor, and then requests a
 * first rebind. The layout has no variables or observed fields, so binding work comes down to
 * setting and clearing the mDirtyFlags bit under this object's lock. invalidateAll sets it to 1,
 * and executeBindings zeroes it, which makes hasPendingBindings false.
 */
package com.gartabex.android.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.gartabex.android.R;

public class FragmentCommunicationTabBindingImpl extends FragmentCommunicationTabBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slot numbers start at 1 because mapBindings reserves slot 0 for the root view. The
        // constructor casts by these same numbers.
        sViewsWithIds.put(R.id.main_content, 1);
        sViewsWithIds.put(R.id.appbar, 2);
        sViewsWithIds.put(R.id.communication_tabs, 3);
        sViewsWithIds.put(R.id.communication_view_pager, 4);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    public FragmentCommunicationTabBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The count of 5 covers the root slot plus the four ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentCommunicationTabBindingImpl(android.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Argument order follows the parent constructor, not slot order: appbar is slot 2, but
        // main_content (slot 1) is passed last as the CoordinatorLayout.
        super(bindingComponent, root, 0
            , (AppBarLayout) bindings[2]
            , (TabLayout) bindings[3]
            , (ViewPager) bindings[4]
            , (CoordinatorLayout) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Clearing the root's tag and then calling setRootTag leaves the root carrying this
        // binding, so it can be looked up from that view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts dirty so a first binding pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The single bit 1 marks the binding pending, and requestRebind defers the pass
                // instead of running it here.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Accepts any variableId and reports true without storing anything, since the layout
            // declares no variables.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags inside the lock means a concurrent invalidateAll either
            // lands before the copy or leaves the bit set for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
