package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialer, opened from Home's calls page, looks up the rate of a typed number and, with credit, places the call. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    @Test
    public void dialWithCreditShowsRateAndCalls() {
        CallRun.userWithCalling("dialer1@example.com", 5);
        Activity dialer = AppRun.openDialer();
        for (int key : new int[]{R.id.four, R.id.one, R.id.five, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.two, R.id.three}) {
            dialer.findViewById(key).performClick();
        }
        TextView rate = dialer.findViewById(R.id.rate);
        assertTrue(AppRun.idleUntil(() -> rate.getText().toString().startsWith("1¢"), 10000));
        dialer.findViewById(R.id.dialButton).performClick();
        Intent inCall = AppRun.nextStarted(dialer, 10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("+14155550123@sms.gartabex.com", inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }
}
