/*
 * Concrete binding for view_smart_reply_container. It maps the FrameLayout root and the
 * RecyclerView in one pass, and it needs no separate root field because the root is itself a
 * public field of the parent. No variables or observed fields exist, so the binding lifecycle only
 * sets and clears the mDirtyFlags bit under this object's lock.
 */
package com.gartabex.android.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.gartabex.android.R;

public class ViewSmartReplyContainerBindingImpl extends ViewSmartReplyContainerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Only the recycler needs an id entry. The root always occupies slot 0, so the recycler
        // takes slot 1.
        sViewsWithIds.put(R.id.smart_reply_container_recycler, 1);
    }

    public ViewSmartReplyContainerBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The count of 2 is the root slot plus the single mapped id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ViewSmartReplyContainerBindingImpl(android.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Slot 0, the root, is passed as smartReplyContainerRoot, which is why the next line can
        // clear its tag through that field.
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[1]
            , (FrameLayout) bindings[0]
            );
        this.smartReplyContainerRoot.setTag(null);
        // After the root's tag is cleared, setRootTag stores this binding on the root, so it can
        // be found from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the single pending bit and asks for a deferred rebind.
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
            // Reports true for any variableId without storing it, since the layout declares no
            // variables.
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
            // Zeroing the flags under the lock makes hasPendingBindings false; nothing else
            // happens because no views carry expressions.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
