package com.gartabex.android.store;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Store-area test helpers: views by id across the screen, and the texts of the dialog on top. */
final class StoreRun {
    private StoreRun() {
    }

    /** The shown views with this id under root, in layout order. */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<View>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** The texts of the latest dialog while it shows, else "". */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return AppRun.visibleTexts(dialog.getWindow().getDecorView());
    }

}
