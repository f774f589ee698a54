package com.gartabex.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.Button;
import android.widget.ListView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.DownloadStickerActivity;
import com.gartabex.android.activity.StickerStoreActivity;
import com.gartabex.android.fragment.DownloadStickerFragment;
import com.gartabex.network.responses.StickersResponse.StickerEntitlement;
import com.gartabex.util.EntitlementUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sticker store loads the server's packs; a free pack downloads, a paid one meets the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {

    @Test
    public void freePackDownloadsAndPaidPackStaysLocked() {
        Activity compose = MediaRun.composeToNewFriend("stickers1@example.com");
        StickerStoreActivity store = storeFromLink();
        StickerEntitlement[] packs = store.getStickers().getStickerEntitlements();
        assertEquals(2, packs.length);
        assertTrue(shows(store, R.string.no_sticker_packs)); // none owned yet

        Activity free = openPack(packs[0]);
        Button download = free.findViewById(R.id.sticker_pack_download_button);
        assertEquals(free.getString(R.string.free_download_text), download.getText().toString());
        assertTrue(shows(free, R.string.dialer_rate_free_text)); // the price
        assertTrue(free.findViewById(R.id.sticker_view).getGlobalVisibleRect(new Rect())); // the pack's stickers
        download.performClick();
        assertTrue(AppRun.idleUntil(() -> EntitlementUtil.hasEntitlement(
                AppRun.api().getUserService().getLoggedInUser(), "STICKERS_SMILEYS"), 10000));
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getStickerStoreService().isStickersDownloaded(packs[0]), 10000));
        // Holding a pack, the user gets the chat's sticker tray, whose store button opens the store listing the owned
        // pack; its row opens the pack, saying so and offering neither price nor button.
        AppRun.tapMediaMenuItem(compose, R.string.sticker_message);
        AppRun.allow(compose); // the tray asks to read and write the stickers' files
        StickerStoreActivity listed = storeFromTray(compose);
        ListView rows = listed.findViewById(R.id.sticker_store_listView);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(listed).contains("Smiley stickers") && rows.getChildCount() == 1
                && rows.getChildAt(0).isShown() && rows.getChildAt(0).getHeight() > 0, 10000));
        assertFalse(AppRun.visibleTexts(listed).contains("Cat stickers"));
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Activity owned = AppRun.launch(AppRun.nextStarted(listed, 5000));
        assertTrue(shows(owned, R.string.downloaded_text));
        assertFalse(shows(owned, R.string.dialer_rate_free_text));
        assertFalse(owned.findViewById(R.id.sticker_pack_download_button).isShown());

        Activity paid = openPack(packs[1]);
        Button buy = paid.findViewById(R.id.sticker_pack_download_button);
        assertEquals(paid.getString(R.string.buy_text), buy.getText().toString());
        buy.performClick();
        AppRun.idleUntil(() -> false, 1000);
        assertFalse(EntitlementUtil.hasEntitlement(AppRun.api().getUserService().getLoggedInUser(), "STICKERS_CATS"));

        // With its files gone (a cleared cache) the owned pack downloads again from the store.
        AppRun.api().getCaching().removeStickerPackDirectory();
        StickerStoreActivity again = storeFromTray(compose);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(again).contains("Smiley stickers"), 10000));
        again.findViewById(R.id.sticker_button).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getStickerStoreService().isStickersDownloaded(packs[0]), 10000));
    }

    /** A free claim on a paid pack (a stale Free download) is refused by the server: nothing downloads, the error shows. */
    @Test
    public void refusedFreeClaimDownloadsNothing() {
        AppRun.registerAndLogIn("stickers2@example.com", "secret123");
        StickerStoreActivity store = storeFromLink();
        StickerEntitlement paid = store.getStickers().getStickerEntitlements()[1];
        Activity screen = openPack(paid);
        AppRun.api().getStoreService().makeStickerPurchase(paid);
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.title_purchase_error)), 10000));
        assertFalse(AppRun.api().getStickerStoreService().isStickersDownloaded(paid));
    }

    /** Whether a shown text of the screen is the string. */
    private static boolean shows(Activity screen, int text) {
        return ("\n" + AppRun.visibleTexts(screen)).contains("\n" + screen.getString(text) + "\n");
    }

    /**
     * The store, from an np://stickers link: the way in for a user holding no pack (the chat's media menu offers the
     * sticker tray, with its store button, only to a user holding one).
     */
    private static StickerStoreActivity storeFromLink() {
        return loaded(AppRun.launch(AppRun.nextStarted(AppRun.deliverLink("np://stickers"), 5000)));
    }

    /** The store, from the store button of the chat's open sticker tray. */
    private static StickerStoreActivity storeFromTray(Activity compose) {
        assertTrue(AppRun.idleUntil(() -> compose.findViewById(R.id.sticker_store_imageView) != null
                && compose.findViewById(R.id.sticker_store_imageView).isShown(), 5000));
        compose.findViewById(R.id.sticker_store_imageView).performClick();
        return loaded(AppRun.launch(AppRun.nextStarted(compose, 5000)));
    }

    /** The store once it has the server's packs. */
    private static StickerStoreActivity loaded(Activity screen) {
        StickerStoreActivity store = (StickerStoreActivity) screen;
        assertTrue(AppRun.idleUntil(() -> store.getStickers() != null, 10000));
        return store;
    }

    /** A pack's download screen, opened by its Intent: no screen lists a pack the user doesn't hold (the tray lists only held packs). */
    private static Activity openPack(StickerEntitlement pack) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DownloadStickerActivity.class)
                .putExtra(DownloadStickerFragment.STICKER_GROUP_KEY, pack);
        return AppRun.launch(intent);
    }
}
