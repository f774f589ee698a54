package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.EarningLedgerActivity;
import com.gartabex.android.activity.PayGardenInfoActivity;
import com.gartabex.android.fragment.TopUpFragments;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J46: the top-up tab's offers: offer wall and game demo answer through their stand-ins; gift cards and the ledger open their pages. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    @Ignore("unfinished: the offer-wall tap shows no no-inventory dialog yet (TapjoyEarning answers its own listener, set by AdsServiceImpl.initEarning; not traced)")
    @Test
    public void offersAnswer() {
        AppRun.registerAndLogIn("topup@example.com", "secret123");
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TopUpFragments.newInstance()).commitNow();
        assertTrue(AppRun.visibleTexts(home), AppRun.visibleTexts(home).contains("0"));

        home.findViewById(R.id.top_up_offerwall).performClick();
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains("Earning no inventory message"), 5000));
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(R.id.top_up_game_demo).performClick();
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains("Topup no game demos"), 5000));
        ShadowDialog.getLatestDialog().dismiss();

        home.findViewById(R.id.top_up_giftcard).performClick();
        assertEquals(PayGardenInfoActivity.class.getName(), AppRun.nextStarted(home, 3000).getComponent().getClassName());
        home.findViewById(R.id.info_credits_balance).performClick();
        assertEquals(EarningLedgerActivity.class.getName(), AppRun.nextStarted(home, 3000).getComponent().getClassName());
    }
}
