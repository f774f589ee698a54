/*
 * Resolves the views of activity_camera once and keeps the data binding dirty-flag bookkeeping for
 * a layout that binds no variables. The public constructor maps the view hierarchy into an array
 * of eight slots, the private one casts each slot into the superclass fields, and executeBindings
 * only clears the pending flag because there is nothing to write into the views.
 */
package com.gartabex.android.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gartabex.android.R;

/**
 * Concrete binding for activity_camera: a layout with no variables, so it only resolves its views.
 */
public class ActivityCameraBindingImpl extends ActivityCameraBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot 0 is the root (tag "layout/activity_camera_0"); the views with ids take slots 1 to 7.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.camera, 1);
        sViewsWithIds.put(R.id.camera_front_flash, 2);
        sViewsWithIds.put(R.id.camera_countdown, 3);
        sViewsWithIds.put(R.id.camera_close, 4);
        sViewsWithIds.put(R.id.camera_flash, 5);
        sViewsWithIds.put(R.id.camera_flip, 6);
        sViewsWithIds.put(R.id.camera_record_video, 7);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivityCameraBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        // Eight slots: the root at 0 plus the seven ids mapped in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityCameraBindingImpl(android.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Slot numbers follow sViewsWithIds, not the argument order; for example cameraClose comes
        // from slot 4 and cameraFrontFlash from slot 2.
        super(bindingComponent, root, 0
            , (com.wonderkiln.camerakit.CameraView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.view.View) bindings[2]
            , (android.widget.ImageView) bindings[7]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Drops the layout tag the mapping read, then setRootTag records this binding on the root
        // view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used since there are no variables; any non-zero value marks a
                // pending bind.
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
            // Accepts every variable id and reports it as set, without storing anything.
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
