/*
 * Drives a logged-in user with no credit into a call and checks the no-balance bottom sheet that
 * appears. The first test finds the sheet by its tag in the dialer's fragment manager and reads
 * only the sheet's own window. It then taps the offerwall tile and waits for the offer dialog. The
 * second test recreates the dialer while the sheet is up and checks that the restored sheet lists
 * the complete-offers row no more than once.
 */
package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.earning.NoBalanceBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A call at zero balance, dialled from Home's calls tab, opens the no-balance sheet: only offers that act, and one acts. */
@RunWith(RobolectricTestRunner.class)
public class NoBalanceTest {
    @Test
    public void zeroBalanceCallOffersWorkingOffers() {
        AppRun.registerAndLogIn("nobalance@example.com", "secret123");
        AppCompatActivity dialer = (AppCompatActivity) AppRun.openDialer();
        AppRun.dialUsNumber(dialer);

        // A lambda can only capture effectively final locals, so this one-slot array lets the
        // wait's condition hand the found fragment back to the code that follows it.
        BottomSheetDialogFragment[] sheet = new BottomSheetDialogFragment[1];
        // All three checks are needed: the fragment can be found by its tag before its dialog
        // exists or is showing.
        assertTrue(AppRun.idleUntil(() -> (sheet[0] = (BottomSheetDialogFragment) dialer.getSupportFragmentManager()
                .findFragmentByTag(NoBalanceBottomSheet.TAG)) != null && sheet[0].getDialog() != null && sheet[0].getDialog().isShowing(), 5000));
        // Reading the sheet dialog's own decor view keeps the dialer's texts behind it out of the
        // check.
        View offers = sheet[0].getDialog().getWindow().getDecorView();
        String texts = AppRun.visibleTexts(offers);
        // Passing texts as the message makes a failure print everything that was visible.
        assertTrue(texts, texts.contains(dialer.getString(R.string.row_complete_offers)) && !texts.contains(dialer.getString(R.string.row_featured_offer)));
        offers.findViewById(R.id.top_up_offerwall).performClick();
        String placement = dialer.getString(R.string.tapjoy_offerwall_placement_string);
        // The offer SDK's dialog names the placement, so seeing that string shows the offerwall
        // was really started.
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(placement), 5000));
    }

    /** Turning the phone while the sheet is up shows its offers once, as before. */
    @Test
    public void sheetShowsOffersOnceAfterRotation() {
        AppRun.registerAndLogIn("nobalance-turn@example.com", "secret123");
        Activity home = AppRun.communicationsPage(1);
        home.findViewById(R.id.home_floating_action_button).performClick();
        // The controller builds the dialer from the intent Home started, so the test can recreate
        // that same screen later.
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class, AppRun.nextStarted(home, 5000)).setup();
        AppRun.dialUsNumber(controller.get());
        // Here it is enough that the fragment exists; the dialog is checked only after the screen
        // has been recreated.
        assertTrue(AppRun.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag(NoBalanceBottomSheet.TAG) != null, 5000));
        AppCompatActivity turned = controller.recreate().get(); // what a turn does: the screen is made anew from its saved state
        // recreate gives a new activity instance, so the sheet is looked up again in the new
        // instance's fragment manager.
        BottomSheetDialogFragment[] sheet = new BottomSheetDialogFragment[1];
        assertTrue(AppRun.idleUntil(() -> (sheet[0] = (BottomSheetDialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag(NoBalanceBottomSheet.TAG)) != null && sheet[0].getDialog() != null && sheet[0].getDialog().isShowing(), 5000));
        String texts = AppRun.visibleTexts(sheet[0].getDialog().getWindow().getDecorView());
        String offers = turned.getString(R.string.row_complete_offers);
        // The first and last positions of the label agree only when it occurs at most once.
        assertEquals(texts, texts.indexOf(offers), texts.lastIndexOf(offers));
    }
}
