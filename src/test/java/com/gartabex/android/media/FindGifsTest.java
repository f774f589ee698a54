package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.FindGifsActivity;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J53/J54: the GIF picker shows the server's trending GIFs, searches them and returns the picked one. */
@RunWith(RobolectricTestRunner.class)
public class FindGifsTest {

    @Test
    public void searchCatAndPickReturnsTheGif() {
        Activity picker = open("gifs1@example.com");
        assertTrue(AppRun.idleUntil(() -> grid(picker).getAdapter().getItemCount() == 5, 10000));
        search(picker, "cat");
        assertTrue(AppRun.idleUntil(() -> grid(picker).getAdapter().getItemCount() == 1, 10000));
        RecyclerView grid = grid(picker);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Zalnomex gif = shadowOf(picker).getResultIntent().getParcelableExtra(FindGifsActivity.ZALNOMEX_BUNDLE_TAG);
        assertEquals("sad cat", gif.getTitle());
        assertTrue(gif.getGif1mbUrl().startsWith(AppRun.backend().baseUrl()));
    }

    @Test
    public void searchWithoutHitsShowsNoGifsFound() {
        Activity picker = open("gifs2@example.com");
        search(picker, "zebra");
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(picker).contains("No GIFs found"), 10000));
        assertEquals(0, grid(picker).getAdapter().getItemCount());
    }

    private static Activity open(String email) {
        AppRun.registerAndLogIn(email, "secret123");
        return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), FindGifsActivity.class));
    }

    private static void search(Activity picker, String query) {
        EditText box = find(fragmentView(picker), EditText.class);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView grid(Activity picker) {
        return find(fragmentView(picker), RecyclerView.class);
    }

    private static View fragmentView(Activity picker) {
        Fragment f = ((AppCompatActivity) picker).getSupportFragmentManager().findFragmentByTag("ZalnomexPickerFragment");
        return f.getView();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
