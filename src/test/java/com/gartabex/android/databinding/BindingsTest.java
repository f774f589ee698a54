/*
 * Inflates the verify dialog's layout through its generated data-binding class, with the app theme
 * applied. The binding is then checked by reflection: it must be an instance of the expected
 * class, it must be the binding registered on its own root view, and every public View field it
 * declares must be non-null, with at least one such field present.
 */
package com.gartabex.android.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * VerifyDialogFragment's layout inflates through its binding, each bound view found (no other test reaches the dialog:
 * CustomizeNumberActivity shows it only where Remote Config asks for a verified address).
 */
@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void verifyDialogBindingFindsItsViews() {
        // The themed context lets theme attributes in the layout resolve during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GartaBex);
        // The FrameLayout parent supplies only layout parameters, and false keeps the root
        // unattached to it.
        assertBound(DialogFragmentVerifyBinding.inflate(LayoutInflater.from(context), new FrameLayout(context), false),
                DialogFragmentVerifyBinding.class);
    }

    private static void assertBound(ViewDataBinding binding, Class<? extends ViewDataBinding> type) {
        assertTrue(type.getSimpleName(), type.isInstance(binding));
        // getBinding returns the binding tied to a bound root view, so this fails if inflation
        // skipped the binding setup.
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
        int views = 0;
        for (Field f : type.getDeclaredFields()) {
            if (View.class.isAssignableFrom(f.getType()) && Modifier.isPublic(f.getModifiers())) {
                try {
                    assertNotNull(type.getSimpleName() + "." + f.getName(), f.get(binding));
                } catch (IllegalAccessException e) {
                    // A public field that cannot be read is turned into a test failure rather than
                    // a checked exception.
                    throw new AssertionError(e);
                }
                views++;
            }
        }
        // Prevents a pass in which the class declares no public view fields and nothing is
        // checked.
        assertTrue(type.getSimpleName() + " binds no views", views > 0);
    }
}
