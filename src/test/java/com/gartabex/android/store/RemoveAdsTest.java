package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.RemoveAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remove-ads page, which only its np://removeads link opens (a push notification's, say), offers the server's AD_FREE product for purchase. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    @Test
    public void buyAdFreeOpensPromoProduct() {
        AppRun.registerAndLogIn("removeads@example.com", "secret123");
        Activity links = AppRun.deliverLink("np://removeads");
        Activity page = AppRun.launch(AppRun.nextStarted(links, 2000));
        while (shadowOf(links).getNextStartedActivity() != null) {
            // the parents of the stack, started beneath it
        }
        assertEquals(RemoveAdsActivity.class, page.getClass());
        StoreRun.views(page.getWindow().getDecorView(), R.id.remove_ads_fontableButton).get(1).performClick();
        assertEquals("np://purchase/ad_free", AppRun.nextStarted(page, 10000).getDataString());
    }
}
