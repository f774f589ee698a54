package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.RemoveAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remove-ads page offers the server's AD_FREE product for purchase. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    @Test
    public void buyAdFreeOpensPromoProduct() {
        AppRun.registerAndLogIn("removeads@example.com", "secret123");
        Activity page = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), RemoveAdsActivity.class));
        StoreRun.views(page.getWindow().getDecorView(), R.id.remove_ads_fontableButton).get(1).performClick();
        assertEquals("np://purchase/ad_free", AppRun.nextStarted(page, 10000).getDataString());
    }
}
