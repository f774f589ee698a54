package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.DownloadStickerActivity;
import com.gartabex.android.activity.StickerStoreActivity;
import com.gartabex.android.fragment.DownloadStickerFragment;
import com.gartabex.data.ContactMethod;
import com.gartabex.network.responses.StickersResponse.StickerEntitlement;
import com.gartabex.util.EntitlementUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chat's sticker tray shows the owned pack and sends one of its stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerTrayTest {

    @Test
    public void trayShowsOwnedPackAndSendsSticker() {
        Activity compose = openTrayHoldingTheFreePack().get();
        assertTrue(AppRun.idleUntil(() -> stickerGrid(compose) != null, 10000));
        RecyclerView grid = stickerGrid(compose);
        grid.getChildAt(0).findViewById(R.id.gif_frameLayout).performClick();
        Intent thread = AppRun.nextStarted(compose, 10000);
        assertEquals(ConversationActivity.class.getName(), thread.getComponent().getClassName());
        Activity conversation = AppRun.launch(thread);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation)
                .contains(conversation.getString(R.string.label_message_status_sent)), 5000));
    }

    /** A new user gets the store's free pack and opens the sticker tray of a compose screen to a friend. */
    private static ActivityController<ComposeActivity> openTrayHoldingTheFreePack() {
        AppRun.registerAndLogIn("tray" + System.nanoTime() + "@example.com", "secret123");
        StickerStoreActivity store = (StickerStoreActivity) AppRun.launch(
                new Intent(RuntimeEnvironment.getApplication(), StickerStoreActivity.class));
        assertTrue(AppRun.idleUntil(() -> store.getStickers() != null, 10000));
        StickerEntitlement free = store.getStickers().getStickerEntitlements()[0];
        Activity pack = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DownloadStickerActivity.class)
                .putExtra(DownloadStickerFragment.STICKER_GROUP_KEY, free));
        pack.findViewById(R.id.sticker_pack_download_button).performClick();
        assertTrue(AppRun.idleUntil(() -> EntitlementUtil.hasEntitlement(
                AppRun.api().getUserService().getLoggedInUser(), free.getCode()), 10000));

        ContactMethod to = AppRun.api().getContactsService().getAndAddContactMethod(null, "friend@example.com",
                ContactMethod.ContactMethodType.JID, null, null);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ComposeActivity> compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra(ComposeActivity.REAL_CONTACT_METHOD_BUNDLE, to)).setup();
        AppRun.tapMediaMenuItem(compose.get(), R.string.sticker_message);
        return compose;
    }

    private static RecyclerView stickerGrid(Activity activity) {
        View grid = activity.findViewById(R.id.grid_view);
        return grid instanceof RecyclerView && grid.isShown() && ((RecyclerView) grid).getChildCount() > 0 ? (RecyclerView) grid : null;
    }
}
