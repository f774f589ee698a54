/*
 * Maps layout resource ids to generated binding classes for nine layouts. getDataBinder finds the
 * layout's name, checks the view's tag against it and constructs the matching binding. getLayoutId
 * maps a tag back to an id. collectDependencies names the base adapters mapper, so merging this
 * mapper brings that one in too.
 */
package com.gartabex.android;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.view.View;

import com.gartabex.android.databinding.ActivityCameraBindingImpl;
import com.gartabex.android.databinding.DialogFragmentCameraPreviewBindingImpl;
import com.gartabex.android.databinding.DialogFragmentNoBalanceAlertBindingImpl;
import com.gartabex.android.databinding.DialogFragmentVerifyBindingImpl;
import com.gartabex.android.databinding.DialogFragmentVideoTrimmerBindingImpl;
import com.gartabex.android.databinding.FragmentCommunicationTabBindingImpl;
import com.gartabex.android.databinding.FragmentMarketplaceBindingImpl;
import com.gartabex.android.databinding.ViewSmartReplyContainerBindingImpl;
import com.gartabex.android.databinding.ViewVideoTrimmerBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app module's binder mapper, as a data binding build generates it: it creates the *BindingImpl
 * for each binding layout after checking the root tag "layout/&lt;name&gt;_0" that the layout carries.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Key is the layout resource id, value is the layout name. It is filled once in the static
     * block and only read afterwards, and every accepted tag has the form "layout/" + name + "_0".
     */
    private static final SparseArray<String> LAYOUTS = new SparseArray<>();

    static {
        LAYOUTS.put(R.layout.activity_camera, "activity_camera");
        LAYOUTS.put(R.layout.dialog_fragment_camera_preview, "dialog_fragment_camera_preview");
        LAYOUTS.put(R.layout.dialog_fragment_no_balance_alert, "dialog_fragment_no_balance_alert");
        LAYOUTS.put(R.layout.dialog_fragment_verify, "dialog_fragment_verify");
        LAYOUTS.put(R.layout.dialog_fragment_video_trimmer, "dialog_fragment_video_trimmer");
        LAYOUTS.put(R.layout.fragment_communication_tab, "fragment_communication_tab");
        LAYOUTS.put(R.layout.fragment_marketplace, "fragment_marketplace");
        LAYOUTS.put(R.layout.view_smart_reply_container, "view_smart_reply_container");
        LAYOUTS.put(R.layout.view_video_trimmer, "view_video_trimmer");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        String name = LAYOUTS.get(layoutId);
        // An id missing from the table is not one of this module's binding layouts, so null
        // reports it as not handled here instead of throwing.
        if (name == null) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // For example, a fragment_marketplace view must carry the tag
        // "layout/fragment_marketplace_0". Any other tag throws, and the message names both the
        // layout and the tag received.
        if (!("layout/" + name + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_camera) return new ActivityCameraBindingImpl(component, view);
        if (layoutId == R.layout.dialog_fragment_camera_preview) return new DialogFragmentCameraPreviewBindingImpl(component, view);
        if (layoutId == R.layout.dialog_fragment_no_balance_alert) return new DialogFragmentNoBalanceAlertBindingImpl(component, view);
        if (layoutId == R.layout.dialog_fragment_verify) return new DialogFragmentVerifyBindingImpl(component, view);
        if (layoutId == R.layout.dialog_fragment_video_trimmer) return new DialogFragmentVideoTrimmerBindingImpl(component, view);
        if (layoutId == R.layout.fragment_communication_tab) return new FragmentCommunicationTabBindingImpl(component, view);
        if (layoutId == R.layout.fragment_marketplace) return new FragmentMarketplaceBindingImpl(component, view);
        if (layoutId == R.layout.view_smart_reply_container) return new ViewSmartReplyContainerBindingImpl(component, view);
        // The id is already known to be one of the nine keys, so once the eight checks above fail
        // it can only be view_video_trimmer.
        return new ViewVideoTrimmerBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No binding layout has a <merge> root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Scans the entries in order, building each candidate tag, so
        // "layout/view_video_trimmer_0" returns R.layout.view_video_trimmer. A null tag, or one
        // that matches nothing, falls through to 0.
        if (tag != null) {
            for (int i = 0; i < LAYOUTS.size(); i++) {
                if (tag.equals("layout/" + LAYOUTS.valueAt(i) + "_0")) {
                    return LAYOUTS.keyAt(i);
                }
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // The layouts declare no variables; BR holds only _all (0).
        return localId == 0 ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Sized for the single dependency it returns.
        List<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
