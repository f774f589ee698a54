package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.CreditSwapActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.R;
import com.gartabex.android.marketplace.MarketplaceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J50: the marketplace tab opens the store's buy and subscribe pages and the credit swap. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {
    @Test
    public void tilesOpenStoreAndSwap() {
        AppRun.backend();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MarketplaceFragment tab = MarketplaceFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        tab.getView().findViewById(R.id.marketplace_refill).performClick();
        android.content.Intent buy = AppRun.nextStarted(host, 2000);
        assertEquals(StoreActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(StoreActivity.STORE_BUY, buy.getStringExtra(StoreActivity.STORE_INT_NAVIGATE));
        tab.getView().findViewById(R.id.marketplace_subscribe).performClick();
        assertEquals(StoreActivity.STORE_SUBSCRIBE, AppRun.nextStarted(host, 2000).getStringExtra(StoreActivity.STORE_INT_NAVIGATE));
        tab.getView().findViewById(R.id.marketplace_swap).performClick();
        assertEquals(CreditSwapActivity.class.getName(), AppRun.nextStarted(host, 2000).getComponent().getClassName());
    }
}
