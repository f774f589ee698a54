package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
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

    /** Turning the phone while the sheet is up shows its offers once, as before. */
    @Test
    public void sheetShowsOffersOnceAfterRotation() {
        AppRun.registerAndLogIn("nobalance-turn@example.com", "secret123");
        AppCompatActivity dialer = (AppCompatActivity) AppRun.openDialer();
        AppRun.dialUsNumber(dialer);
        assertTrue(AppRun.idleUntil(() -> dialer.getSupportFragmentManager().findFragmentByTag(NoBalanceBottomSheet.TAG) != null, 5000));
        dialer.recreate(); // what a turn does: the screen is made anew from its saved state
        AppCompatActivity turned = (AppCompatActivity) rebuilt(dialer);
        BottomSheetDialogFragment[] sheet = new BottomSheetDialogFragment[1];
        assertTrue(AppRun.idleUntil(() -> (sheet[0] = (BottomSheetDialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag(NoBalanceBottomSheet.TAG)) != null && sheet[0].getDialog() != null && sheet[0].getDialog().isShowing(), 5000));
        String texts = AppRun.visibleTexts(sheet[0].getDialog().getWindow().getDecorView());
        String offers = dialer.getString(R.string.row_complete_offers);
        assertEquals(texts, texts.indexOf(offers), texts.lastIndexOf(offers));
    }

    /** The screen that replaced the activity once its recreate ran. */
    private static android.app.Activity rebuilt(android.app.Activity old) {
        try {
            java.lang.reflect.Field f = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
            f.setAccessible(true);
            org.robolectric.android.controller.ActivityController<?> controller =
                    (org.robolectric.android.controller.ActivityController<?>) f.get(org.robolectric.Shadows.shadowOf(old));
            assertTrue(AppRun.idleUntil(() -> controller.get() != old, 5000));
            return controller.get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
