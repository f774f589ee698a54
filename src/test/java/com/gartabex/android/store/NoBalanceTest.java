package com.gartabex.android.store;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.earning.NoBalanceBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call at zero balance, dialled from Home's calls tab, opens the no-balance sheet: only offers that act, and one acts. */
@RunWith(RobolectricTestRunner.class)
public class NoBalanceTest {
    @Test
    public void zeroBalanceCallOffersWorkingOffers() {
        AppRun.registerAndLogIn("nobalance@example.com", "secret123");
        AppCompatActivity dialer = (AppCompatActivity) AppRun.openDialer();
        AppRun.dialUsNumber(dialer);

        BottomSheetDialogFragment[] sheet = new BottomSheetDialogFragment[1];
        assertTrue(AppRun.idleUntil(() -> (sheet[0] = (BottomSheetDialogFragment) dialer.getSupportFragmentManager()
                .findFragmentByTag(NoBalanceBottomSheet.TAG)) != null && sheet[0].getDialog() != null && sheet[0].getDialog().isShowing(), 5000));
        View offers = sheet[0].getDialog().getWindow().getDecorView();
        String texts = AppRun.visibleTexts(offers);
        assertTrue(texts, texts.contains(dialer.getString(R.string.row_complete_offers)) && !texts.contains(dialer.getString(R.string.row_featured_offer)));
        offers.findViewById(R.id.top_up_offerwall).performClick();
        String placement = dialer.getString(R.string.tapjoy_offerwall_placement_string);
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(placement), 5000));
    }
}
