package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.NoBalanceActivity;
import com.gartabex.android.activity.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The no-balance flow explains once, then offers its options: buy the 99c pack, offers, how it works. */
@RunWith(RobolectricTestRunner.class)
public class NoBalanceTest {
    @Test
    public void infoThenOptions() {
        AppRun.registerAndLogIn("nobalance@example.com", "secret123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoBalanceActivity.class);
        Activity flow = AppRun.launch(intent);
        flow.findViewById(R.id.accept_button).performClick();
        AppRun.idleUntil(() -> flow.findViewById(R.id.buy_pack_view) != null, 2000);
        flow.findViewById(R.id.get_information_view).performClick();
        AppRun.idleUntil(() -> flow.findViewById(R.id.accept_button) != null, 2000);
        assertTrue(flow.findViewById(R.id.buy_pack_view) == null);

        // Seen once, the flow opens on its options.
        Activity again = AppRun.launch(intent);
        again.findViewById(R.id.complete_offer_view).performClick();
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(again.getString(R.string.tapjoy_offerwall_placement_string)), 5000));
        again.findViewById(R.id.buy_pack_view).performClick();
        Intent buy = AppRun.nextStarted(again, 2000);
        assertEquals(StoreActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("credits_100", buy.getStringExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY"));
        assertTrue(again.isFinishing());
    }
}
