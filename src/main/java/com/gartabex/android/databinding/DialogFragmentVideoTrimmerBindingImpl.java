/*
 * Concrete binding for dialog_fragment_video_trimmer. It finds the root ConstraintLayout and five
 * id-bearing views in one mapBindings pass and hands them to the parent constructor. It then
 * tracks a single dirty bit. The layout declares no variables and no observed fields, so
 * setVariable, onFieldChange and executeBindings never touch a view. The only mutable state is
 * mDirtyFlags, read and written under this object's monitor: invalidateAll sets it and
 * executeBindings clears it.
 */
package com.gartabex.android.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;

import com.gartabex.android.R;

public class DialogFragmentVideoTrimmerBindingImpl extends DialogFragmentVideoTrimmerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Each view id maps to its slot in the array mapBindings returns. Slot 0 holds the root,
        // so these run from 1 to 5, and the constructor reads the views back by exactly these
        // numbers.
        sViewsWithIds.put(R.id.preview_video_view, 1);
        sViewsWithIds.put(R.id.video_trim_view, 2);
        sViewsWithIds.put(R.id.preview_confirm_video, 3);
        sViewsWithIds.put(R.id.preview_undo_video, 4);
        sViewsWithIds.put(R.id.loading_spinner, 5);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    public DialogFragmentVideoTrimmerBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // The count of 6 is the root slot plus the five mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private DialogFragmentVideoTrimmerBindingImpl(android.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Slots are cast by the numbers in sViewsWithIds: slot 5 (loading_spinner) becomes the
        // FrameLayout argument, and slot 1 (preview_video_view) becomes the VideoView.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.VideoView) bindings[1]
            , (com.gartabex.android.video.VideoTrimView) bindings[2]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // The root's tag is cleared after mapping, then setRootTag records this binding on the
        // root, so the binding can later be found from that view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replacing all bits with the single bit 1 keeps hasPendingBindings true until the
                // rebind that requestRebind schedules has run.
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
            // Returns true for every variableId and stores nothing, since the layout declares no
            // variables.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty because localFieldCount is 0, so no field id ever reaches here;
        // false means no rebind is requested.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags under the lock makes hasPendingBindings return false
            // afterwards. No expressions exist, so no views change.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
