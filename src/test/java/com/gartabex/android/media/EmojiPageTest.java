package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.R;
import com.gartabex.android.fragment.EmojiPageFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An emoji page lists the emoji of its asset file, one per line. No first-commit screen hosts the page. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPageTest {

    @Test
    public void pageListsTheEmojiOfItsAsset() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = EmojiPageFragment.getInstance(0);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        List<String> emoji = ((EmojiPageFragment) page).getEmojiList();
        assertEquals(48, emoji.size());
        assertEquals("😀", emoji.get(0));
        RecyclerView grid = page.getView().findViewById(R.id.grid_view);
        assertEquals(emoji.size(), grid.getAdapter().getItemCount());
    }
}
