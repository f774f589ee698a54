package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.user.VerificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialer, opened from Home's calls page, looks up the rate of a typed number and, with credit, places the call;
 * a GartaBex user's number is shown free and Dial offers the free call to that user.
 */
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

    @Test
    public void gartabexUsersNumberIsCalledFree() {
        // Another user has verified the number 415 555 0196 on the account.
        AppRun.registerAndLogIn("dialer-friend@example.com", "secret123");
        String friend = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        VerificationService verifications = AppRun.api().getVerificationService();
        verifications.verifyAddress("+14155550196", VerificationService.VerificationType.PHONE, false);
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().verificationCode("+14155550196") != null, 10000));
        verifications.confirmPhoneVerification("+14155550196", AppRun.backend().verificationCode("+14155550196"));
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().verificationCode("+14155550196") == null, 10000));
        AppRun.logOut();

        CallRun.userWithCalling("dialer2@example.com", 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        Activity dialer = AppRun.openDialer();
        for (int key : new int[]{R.id.four, R.id.one, R.id.five, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.nine, R.id.six}) {
            dialer.findViewById(key).performClick();
        }
        TextView rate = dialer.findViewById(R.id.rate);
        assertTrue(AppRun.idleUntil(() -> rate.isShown() && rate.getText().toString().equals(dialer.getString(R.string.dialer_rate_free_text)), 10000));
        assertEquals("dialer-friend", ((TextView) dialer.findViewById(R.id.contact_name)).getText().toString());
        dialer.findViewById(R.id.dialButton).performClick(); // the number is the user's phone: free call or paid call
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive) != null, 10000));
        TextView free = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive);
        assertEquals(dialer.getString(R.string.friend_found_free_call), free.getText().toString());
        free.performClick();
        Intent inCall = CallRun.nextStarted(10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals(friend, inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS)); // the user's own address, free
    }

    /** A dial that fails (the calling engine has no network) leaves no call behind: when that number then calls, it rings to be answered. */
    @Test
    public void failedDialLeavesNoCallBehind() {
        CallRun.userWithCalling("dialer3@example.com", 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        CallRun.takeNumber(); // calls to phone numbers need one
        Activity dialer = AppRun.openDialer();
        FarEnd.core().setNetworkReachable(false);
        AppRun.dialUsNumber(dialer);
        AppRun.idleUntil(() -> false, 1000); // the dial fails
        FarEnd.core().setNetworkReachable(true);
        IncomingCallTest.ringingPush("+14155550123", "pick-23");
        Activity inCall = AppRun.launch(CallRun.nextStarted(5000));
        View answer = inCall.findViewById(R.id.button_incoming_accept_call);
        assertTrue(answer.isShown() && !inCall.findViewById(R.id.button_end_call).isShown());
    }
}
