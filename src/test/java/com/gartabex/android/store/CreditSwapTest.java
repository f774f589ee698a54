/*
 * Robolectric tests of the credit swap screen reached from Home's More tab. tapSwap registers a
 * user, gives the account earned credits, waits until the product and the two-decimal balance are
 * shown, and taps the first product's button. With 300 credits the confirmation is accepted and
 * the balance ends at 50. With 100 the insufficient-funds dialog is shown and the balance stays
 * the same.
 */
package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A credit swap spends the balance on a swap product; a short balance gets the insufficient-funds dialog. */
@RunWith(RobolectricTestRunner.class)
public class CreditSwapTest {

    /** Registers a user holding the given earned credits, opens Credit swap from Home's More tab and taps the swap product's button. */
    private void tapSwap(String email, double earned) {
        AppRun.registerAndLogIn(email, "secret123");
        AppRun.earn(email, earned, "VIDEO");
        Activity swap = AppRun.moreRow(R.id.more_credit_swap);
        // The balance is matched as it is expected to be shown, with two decimals, so 300 is
        // looked for as 300.00.
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(swap).contains("No ads for 30 days")
                && AppRun.visibleTexts(swap).contains(String.format("%.2f", earned)), 10000));
        // The first product_button in the window is taken to be the swap product's.
        StoreRun.views(swap.getWindow().getDecorView(), R.id.product_button).get(0).performClick();
        // The wait's result is ignored; each test then checks the dialog text itself.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 3000);
    }

    @Test
    public void swapLowersBalanceByPrice() {
        tapSwap("swap-rich@example.com", 300);
        assertTrue(StoreRun.dialogTexts().contains("CREDIT250"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(RuntimeEnvironment.getApplication().getString(R.string.title_purchase_success)), 5000));
        // With 300 earned, the swap is expected to leave 50, which is the balance the refreshed
        // user must reach.
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getBalance() == 50, 5000));
    }

    @Test
    public void shortBalanceIsRefused() {
        tapSwap("swap-poor@example.com", 100);
        assertTrue(StoreRun.dialogTexts().startsWith(RuntimeEnvironment.getApplication().getString(R.string.insufficient_funds_dialog_title)));
        AppRun.api().getUserService().fetchUser("check");
        // The predicate is never true, so this is a fixed one-second idle that lets the refresh
        // started above come back before the balance is read.
        AppRun.idleUntil(() -> false, 1000);
        assertEquals(100, AppRun.api().getUserService().getLoggedInUser().getBalance(), 0.001);
    }
}
