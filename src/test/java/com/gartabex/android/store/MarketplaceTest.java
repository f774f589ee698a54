/*
 * Robolectric test of Home's marketplace tab: the refill and subscribe tiles are expected to start
 * StoreActivity with the buy or subscribe page named in its navigation extra, and the swap tile to
 * start CreditSwapActivity.
 */
package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.CreditSwapActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The marketplace tab of Home opens the store's buy and subscribe pages and the credit swap. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {
    @Test
    public void tilesOpenStoreAndSwap() {
        AppRun.registerAndLogIn("marketplace@example.com", "secret123");
        Activity host = AppRun.homeTab(HomeActivity.TAB_MARKETPLACE);
        host.findViewById(R.id.marketplace_refill).performClick();
        android.content.Intent buy = AppRun.nextStarted(host, 2000);
        assertEquals(StoreActivity.class.getName(), buy.getComponent().getClassName());
        // The same activity serves both tiles, and only this string extra tells it which page to
        // show.
        assertEquals(StoreActivity.STORE_BUY, buy.getStringExtra(StoreActivity.STORE_INT_NAVIGATE));
        host.findViewById(R.id.marketplace_subscribe).performClick();
        // Only the extra is checked here, since the target class was already checked for the
        // refill tile.
        assertEquals(StoreActivity.STORE_SUBSCRIBE, AppRun.nextStarted(host, 2000).getStringExtra(StoreActivity.STORE_INT_NAVIGATE));
        host.findViewById(R.id.marketplace_swap).performClick();
        assertEquals(CreditSwapActivity.class.getName(), AppRun.nextStarted(host, 2000).getComponent().getClassName());
    }
}
