package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.AppRun;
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
        AppRun.dialUsNumber(dialer);
        Intent inCall = AppRun.nextStarted(dialer, 10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("+14155550123@sms.gartabex.com", inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }
}
