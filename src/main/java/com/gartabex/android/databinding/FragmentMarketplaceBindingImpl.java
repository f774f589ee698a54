/*
 * Concrete binding for fragment_marketplace. It maps the root ConstraintLayout and three
 * LinearLayouts from the inflated tree, passes the three to the parent, and then schedules a first
 * rebind. Nothing in the layout is bound to data, so the only state is the mDirtyFlags bit, read
 * and written under this object's monitor. invalidateAll sets it and executeBindings clears it.
 */
package com.gartabex.android.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;

import com.gartabex.android.R;

public class FragmentMarketplaceBindingImpl extends FragmentMarketplaceBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slot numbers follow declaration order in the layout, starting at 1 because slot 0 is the
        // root.
        sViewsWithIds.put(R.id.marketplace_swap, 1);
        sViewsWithIds.put(R.id.marketplace_refill, 2);
        sViewsWithIds.put(R.id.marketplace_subscribe, 3);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    public FragmentMarketplaceBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The count of 4 is the root slot plus the three mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentMarketplaceBindingImpl(android.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // The parent takes refill, subscribe, swap in that order, so the slots are read as 2, 3,
        // 1; for example, marketplace_swap in slot 1 becomes the third argument.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // The root's tag is cleared, then setRootTag stores this binding on it, so the binding can
        // be retrieved from the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Resets the flags to the single pending bit, then asks for a deferred rebind.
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
            // Returns true for every variableId and keeps nothing, since there are no variables to
            // set.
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
            // Zeroing the flags under the lock is the pass's only effect, and it makes
            // hasPendingBindings report false until the next invalidateAll.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
