package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat's sticker tray shows the owned pack and sends one of its stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerTrayTest {

    @Test
    public void trayShowsOwnedPackAndSendsSticker() {
        Activity compose = openTrayHoldingTheFreePack();
        assertTrue(AppRun.idleUntil(() -> stickerGrid(compose) != null, 10000));
        RecyclerView grid = stickerGrid(compose);
        grid.getChildAt(0).findViewById(R.id.gif_frameLayout).performClick();
        Intent thread = AppRun.nextStarted(compose, 10000);
        assertEquals(ConversationActivity.class.getName(), thread.getComponent().getClassName());
        Activity conversation = AppRun.launch(thread);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation)
                .contains(conversation.getString(R.string.label_message_status_sent)), 5000));
    }

    /**
     * A new user, granted the free pack (packs reach a user as entitlements: the tray lists only packs held), opens
     * the sticker tray of a chat to a friend.
     */
    private static Activity openTrayHoldingTheFreePack() {
        String email = "tray" + System.nanoTime() + "@example.com";
        Activity compose = MediaRun.composeToNewFriend(email);
        AppRun.grantEntitlement(email, "STICKERS_SMILEYS");
        AppRun.api().getUserService().fetchUserSync("tray");
        AppRun.tapMediaMenuItem(compose, R.string.sticker_message);
        GridView page = AppRun.find(compose.getWindow().getDecorView(), GridView.class);
        assertEquals(6, page.getChildCount());
        for (int i = 0; i < 6; i++) { // the menu's page shows its six cells at once, each whole
            Rect shown = new Rect();
            assertTrue(page.getChildAt(i).getGlobalVisibleRect(shown) && shown.height() == page.getChildAt(i).getHeight());
        }
        AppRun.allow(compose); // the tray asks to read and write the stickers' files
        return compose;
    }

    private static RecyclerView stickerGrid(Activity activity) {
        View grid = activity.findViewById(R.id.grid_view);
        return grid instanceof RecyclerView && grid.isShown() && ((RecyclerView) grid).getChildCount() > 0 ? (RecyclerView) grid : null;
    }
}
