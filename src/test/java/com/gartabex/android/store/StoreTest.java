package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.vending.billing.PaidBilling;
import com.gartabex.android.AppRun;
import com.gartabex.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The store, opened from Home's More tab (Buy credits), lists the server's products; Play answers unpaid, and a paid answer the app's key can't verify is refused. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Runs after every test, failures included, so a paid service installed by one test does not
     * carry into the next.
     */
    @After
    public void unpaid() {
        PaidBilling.uninstall();
    }

    private Activity openStore(String email) {
        AppRun.registerAndLogIn(email, "secret123");
        Activity store = AppRun.moreRow(R.id.more_buy_credits);
        // The store counts as ready once a product's label shows, which means the list has loaded.
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(store).contains("500 Credits"), 10000));
        return store;
    }

    private List<View> buyButtons(Activity store) {
        // Only shown buttons are collected, in layout order, so get(0) is the first product on
        // screen.
        return StoreRun.views(store.getWindow().getDecorView(), R.id.product_button);
    }

    @Test
    public void listsProductsAndPurchaseEndsUnpaid() {
        Activity store = openStore("store-unpaid@example.com");
        AppRun.idleUntil(() -> AppRun.visibleTexts(store).contains("Ad free"), 10000);
        String texts = AppRun.visibleTexts(store);
        // The trailing newline makes the match end where that text ends, so a longer label on the
        // same line does not count.
        assertTrue(texts, texts.contains("100 Credits\n") && texts.contains("$0.99") && texts.contains("$3.99")
                && texts.contains("Ad free"));

        buyButtons(store).get(0).performClick();
        // The condition never holds, so this is a fixed wait that lets the purchase answer arrive
        // before the checks.
        AppRun.idleUntil(() -> false, 1500);
        // A cancelled purchase shows no dialog at all, so the empty string is expected here.
        assertEquals("", StoreRun.dialogTexts());
        assertEquals(0.0, AppRun.api().getUserService().getLoggedInUser().getBalance(), 0.001);
    }

    @Test
    public void paidAnswerWithoutTheAppsSignatureIsRefused() {
        // Installed before the store opens, so the purchase goes to the paid answer.
        PaidBilling.install();
        Activity store = openStore("store-paid@example.com");
        buyButtons(store).get(0).performClick();
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(store.getString(R.string.message_purchase_error)), 5000));
        // The balance is fetched again from the server and then given time to arrive, so the check
        // sees the server's value rather than the cached one.
        AppRun.api().getUserService().fetchUser("check");
        AppRun.idleUntil(() -> false, 1500);
        assertEquals(0.0, AppRun.api().getUserService().getLoggedInUser().getBalance(), 0.001);
    }

    /** Nothing the server is sent vouches for a payment: a made-up Play token and a gift-card amount are refused. */
    @Test
    public void unverifiedPurchasesAreRefused() throws Exception {
        AppRun.registerAndLogIn("store-token@example.com", "secret123");
        // Fully qualified here because NetworkService is not imported.
        com.gartabex.network.NetworkService network = AppRun.api().getNetworkService();
        String userId = AppRun.api().getUserService().getLoggedInUser().getUserId();
        assertFalse(network.registerPurchase(userId, "made-up-token-123", "credits_500", "com.gartabex.android"));
        assertFalse(network.registerPurchase("USA", "US", "5", "1", "paygarden", "gartabex"));
        // The synchronous fetch needs no wait before the balance check.
        AppRun.api().getUserService().fetchUserSync("check");
        assertEquals(0.0, AppRun.api().getUserService().getLoggedInUser().getBalance(), 0.001);
    }
}
