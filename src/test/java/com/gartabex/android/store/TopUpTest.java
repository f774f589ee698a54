/*
 * Exercises Home's top-up tab for a fresh user. topUpTab launches HomeActivity and pages its
 * ViewPager to the top-up tab, and select pauses after each page change. One test checks the
 * streak banner and the zero balance, then opens each offer tile and closes the placeholder dialog
 * it shows before going on to the next. It also follows the gift-card page out to the browser. The
 * other test seeds the stored last visit and streak, checks the count goes up by one, and checks
 * that a second visit the same day shows no streak. The game-demo system property is cleared after
 * each test.
 */
package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.PayGardenInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The top-up tab of Home: the day's streak, the offers through their ad SDKs, the gift-card page. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private static Activity topUpTab() {
        Activity home = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        return select(home, HomeActivity.TAB_TOP_UP);
    }

    /**
     * Returns the same activity it was given, so calls can be chained to page away and back.
     */
    private static Activity select(Activity home, int tab) {
        ((ViewPager) home.findViewById(R.id.layout_home_viewpager)).setCurrentItem(tab);
        AppRun.idleUntil(() -> false, 500);
        return home;
    }

    /**
     * True also when no dialog was ever shown, since noneMatch of an empty stream is true.
     */
    private static boolean noDialog() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @After
    public void configBack() {
        System.clearProperty("gartabex.remoteconfig.game_demo_enabled");
    }

    @Test
    public void offersShowAndGiftCardsOpen() {
        // Set before Home is launched; the tile loop below clicks the game-demo tile as well.
        System.setProperty("gartabex.remoteconfig.game_demo_enabled", "true");
        AppRun.registerAndLogIn("topup@example.com", "secret123");
        Activity home = topUpTab();
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(home).contains(home.getString(R.string.topup_streak_title_single)), 3000));
        String texts = AppRun.visibleTexts(home);
        // A new user has a balance of 0, which shows through the cents format.
        assertTrue(texts, texts.contains(home.getString(R.string.credits_in_cents, 0)) && !texts.contains(home.getString(R.string.row_featured_offer)));

        int[] tiles = {R.id.top_up_offerwall, R.id.top_up_watch_videos, R.id.top_up_game_demo};
        int[] shown = {R.string.tapjoy_offerwall_placement_string, R.string.tapjoy_video_placement_string, R.string.apponboard_usd_zone_id};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            String placeholder = home.getString(shown[i]); // each SDK's placeholder names the placement
            // An exact match against the placeholder plus its newline shows that the dialog holds
            // nothing else.
            assertTrue(placeholder, AppRun.idleUntil(() -> StoreRun.dialogTexts().equals(placeholder + "\n"), 5000));
            ShadowDialog.getLatestDialog().dismiss(); // the user closes the offer
            // Waiting until no dialog shows makes sure the next tile's check reads that tile's own
            // dialog.
            assertTrue(placeholder, AppRun.idleUntil(TopUpTest::noDialog, 3000));
        }

        home.findViewById(R.id.top_up_giftcard).performClick();
        Intent giftCards = AppRun.nextStarted(home, 2000);
        assertEquals(PayGardenInfoActivity.class.getName(), giftCards.getComponent().getClassName());
        Activity page = AppRun.launch(giftCards);
        assertTrue(AppRun.visibleTexts(page).contains(page.getString(R.string.row_gift_card_exchange)));
        page.findViewById(R.id.pay_garden_positive_button).performClick();
        Intent browser = AppRun.nextStarted(page, 2000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser link must carry the logged-in user's id as account-id.
        assertTrue(browser.getDataString(), browser.getDataString().contains("/paygarden?")
                && browser.getDataString().contains("account-id=" + AppRun.api().getUserService().getLoggedInUser().getUserId()));
        // The page finishes itself once it has handed off to the browser.
        assertTrue(page.isFinishing());
    }

    /** A visit yesterday adds one to the streak; a second visit the same day shows none and keeps the count. The
     *  balance shows as dollars with two decimals. */
    @Test
    public void streakGrowsAfterYesterdayAndShowsOncePerDay() {
        AppRun.registerAndLogIn("streak@example.com", "secret123");
        AppRun.earn("streak@example.com", 1.255, "VIDEO");
        AppRun.api().getUserService().fetchUser("balance");
        // Waits until the earned 1.255 has reached the cached user, so the later balance text is
        // built from it.
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getBalance() > 1, 5000));
        // A last visit exactly 24 hours ago counts as yesterday, so the stored streak of 4 is
        // expected to show as 5.
        AppRun.api().getStorage().saveTopUpLastVisit(System.currentTimeMillis() - 24L * 3600 * 1000);
        AppRun.api().getStorage().saveStreak(4);
        Activity home = topUpTab();
        assertTrue(AppRun.idleUntil(() -> {
            TextView count = home.findViewById(R.id.new_streak_count_textView); // the streak shows once the tab is up
            return count != null && "5".contentEquals(count.getText()) && count.isShown();
        }, 5000));
        assertTrue(AppRun.visibleTexts(home).contains(home.getString(R.string.topup_streak_title_multi)));
        double balance = AppRun.api().getUserService().getLoggedInUser().getBalance();
        String texts = AppRun.visibleTexts(home); // 1.255 reads in dollars with two decimals
        // The expected text is formatted from the same double the app holds, and
        // String.valueOf(balance) must not appear, so the raw value is never printed.
        assertTrue(texts, texts.contains(home.getString(R.string.credits_in_dollars, balance)) && !texts.contains(String.valueOf(balance)));

        // Dismisses the streak banner before paging away.
        home.findViewById(R.id.close_button).performClick();
        // Pages to the marketplace and back, which counts as a second visit on the same day.
        select(select(home, HomeActivity.TAB_MARKETPLACE), HomeActivity.TAB_TOP_UP);
        AppRun.idleUntil(() -> false, 1000);
        assertFalse(AppRun.visibleTexts(home).contains(home.getString(R.string.topup_streak_title_multi)));
        // The stored count stays at 5 because the repeat visit adds nothing.
        assertEquals(5, AppRun.api().getStorage().getStreakCount());
    }
}
