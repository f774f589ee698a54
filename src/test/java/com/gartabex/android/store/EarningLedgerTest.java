package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The earning ledger (Home's More tab, My profile, Balance history) lists the server's entries, page after page as the user scrolls. */
@RunWith(RobolectricTestRunner.class)
public class EarningLedgerTest {
    @Test
    public void pagesThroughEarnings() {
        String email = "ledger@example.com";
        AppRun.registerAndLogIn(email, "secret123");
        for (int i = 1; i <= 25; i++) {
            AppRun.earn(email, i, "VIDEO");
        }
        Activity ledger = ledger();
        RecyclerView list = ledger.findViewById(R.id.ledger_recyclerView);
        assertTrue(AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        String texts = AppRun.visibleTexts(ledger);
        assertTrue(texts, texts.contains("$1.00\n") && texts.contains(ledger.getString(R.string.earn_earning_type)));
        for (int page = 2; page <= 3; page++) {
            list.scrollBy(0, 100000);
            int count = Math.min(25, page * 10);
            assertTrue(AppRun.idleUntil(() -> list.getAdapter().getItemCount() == count, 5000));
        }
        list.scrollBy(0, 100000);
        AppRun.idleUntil(() -> false, 1000);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    /** With no earnings the ledger shows its empty state, whose control says what it does and opens Home's top-up tab. */
    @Test
    public void emptyLedgerLeadsToTopUp() {
        AppRun.registerAndLogIn("ledger0@example.com", "secret123");
        Activity ledger = ledger();
        ImageView picture = ledger.findViewById(R.id.empty_call_history_list_imageView);
        assertTrue(AppRun.idleUntil(() -> !ledger.findViewById(R.id.ledger_recyclerView).isShown()
                && picture.isShown() && picture.getHeight() > 0, 10000));
        TextView start = ledger.findViewById(R.id.empty_screen_start_earning);
        assertEquals(ledger.getString(R.string.ledger_start_earning), start.getText().toString());
        start.performClick();
        Activity home = AppRun.launch(AppRun.nextStarted(ledger, 2000));
        assertEquals(HomeActivity.TAB_TOP_UP, ((ViewPager) home.findViewById(R.id.layout_home_viewpager)).getCurrentItem());
    }

    /** The ledger, opened as a user does: Home's More tab, My profile, Balance history. */
    private static Activity ledger() {
        Activity profile = AppRun.moreRow(R.id.more_my_profile);
        profile.findViewById(R.id.user_profile_balance_history).performClick();
        return AppRun.launch(AppRun.nextStarted(profile, 2000));
    }
}
