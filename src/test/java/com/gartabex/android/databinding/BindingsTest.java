package com.gartabex.android.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Issue 18: the layouts of CommunicationTabFragment, VideoTrimmerDialogFragment, SmartReplyContainerView,
 * CameraActivity, VerifyDialogFragment and NoBalanceAlertDialogFragment inflate through their bindings, each bound
 * view found.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void everyBindingFindsItsViews() {
        AppRun.registerAndLogIn("bindings@example.com", "secret123");
        Activity camera = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        ViewGroup content = camera.findViewById(android.R.id.content);
        assertBound(DataBindingUtil.getBinding(content.getChildAt(0)), ActivityCameraBinding.class);

        LayoutInflater inflater = LayoutInflater.from(camera);
        FrameLayout parent = new FrameLayout(camera);
        assertBound(FragmentCommunicationTabBinding.inflate(inflater, parent, false), FragmentCommunicationTabBinding.class);
        assertBound(DialogFragmentVideoTrimmerBinding.inflate(inflater, parent, false), DialogFragmentVideoTrimmerBinding.class);
        assertBound(ViewSmartReplyContainerBinding.inflate(inflater, parent, true), ViewSmartReplyContainerBinding.class);
        assertBound(DialogFragmentVerifyBinding.inflate(inflater, parent, false), DialogFragmentVerifyBinding.class);
        assertBound(DialogFragmentNoBalanceAlertBinding.inflate(inflater, parent, false), DialogFragmentNoBalanceAlertBinding.class);
    }

    private static void assertBound(ViewDataBinding binding, Class<? extends ViewDataBinding> type) {
        assertTrue(type.getSimpleName(), type.isInstance(binding));
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
        int views = 0;
        for (Field f : type.getDeclaredFields()) {
            if (View.class.isAssignableFrom(f.getType()) && Modifier.isPublic(f.getModifiers())) {
                try {
                    assertNotNull(type.getSimpleName() + "." + f.getName(), f.get(binding));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                views++;
            }
        }
        assertTrue(type.getSimpleName() + " binds no views", views > 0);
    }
}
