package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.EarningLedgerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The earning ledger lists the server's entries, page after page as the user scrolls. */
@RunWith(RobolectricTestRunner.class)
public class EarningLedgerTest {
    @Test
    public void pagesThroughEarnings() {
        String email = "ledger@example.com";
        AppRun.registerAndLogIn(email, "secret123");
        for (int i = 1; i <= 25; i++) {
            AppRun.earn(email, i, "VIDEO");
        }
        Activity ledger = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), EarningLedgerActivity.class));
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
}
