package com.gartabex.android.store;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.HomeActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Store-area test helpers: a row of Home's More tab, views by id across the screen, and the texts of the dialog on top. */
final class StoreRun {
    private StoreRun() {
    }

    /** Home's More tab, a tap on its row, and the screen that row opens. */
    static Activity moreRow(int row) {
        Activity more = AppRun.homeTab(HomeActivity.TAB_MORE);
        AppRun.idleUntil(() -> more.findViewById(row) != null, 2000);
        more.findViewById(row).performClick();
        return AppRun.launch(AppRun.nextStarted(more, 2000));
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
