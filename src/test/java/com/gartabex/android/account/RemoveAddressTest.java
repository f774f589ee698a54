/*
 * Removes a verified phone number through the UI. The number is first requested and confirmed
 * through the app's VerificationService, using the code read from the stub backend. It is then
 * found on my profile, opened and deleted from its info screen. The final check polls the server's
 * account until no verification entry carries the number.
 */
package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.FriendMatchingInfoActivity;
import com.gartabex.user.VerificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Remove a verified phone number from the account, from its row on my profile. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAddressTest {
    @Test
    @SuppressWarnings("unchecked")
    public void removeVerifiedPhone() {
        String user = Ui.newUser("remove-phone");
        // The "+1202556" prefix keeps these numbers apart from the "+1202555" ones the phone
        // verification tests build.
        String number = "+1202556" + (1000 + (int) (System.nanoTime() % 9000));
        VerificationService verifications = AppRun.api().getVerificationService();
        verifications.verifyAddress(number, VerificationService.VerificationType.PHONE, false);
        // The backend holds a code only once the request has reached it, so the code is polled for
        // before confirming.
        AppRun.idleUntil(() -> AppRun.backend().verificationCode(number) != null, 10000);
        verifications.confirmPhoneVerification(number, AppRun.backend().verificationCode(number));
        assertTrue(AppRun.idleUntil(() -> VerificationTest.verifiedOnServer(user, number), 10000));

        // My profile lists the number as verified; its row opens the number's screen.
        Activity profile = Ui.profile();
        // The row shows only after the profile has loaded the number as verified, so row is polled
        // rather than called once.
        assertTrue(AppRun.idleUntil(() -> row(profile, number) != null, 10000));
        row(profile, number).performClick();
        Intent next = AppRun.nextStarted(profile, 5000);
        assertEquals(FriendMatchingInfoActivity.class.getName(), next.getComponent().getClassName());
        Activity info = AppRun.launch(next);
        Ui.tap(info, R.id.delete_address_button);
        // The delete confirmation is recognised by the localized phone_number label in its
        // message.
        Ui.press(Ui.dialogSaying(info.getString(R.string.phone_number)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.idleUntil(info::isFinishing, 15000));
        assertTrue(AppRun.idleUntil(() -> ((List<Map<String, Object>>) Ui.account(user).get("verifications")).stream()
                .noneMatch(v -> number.equals(v.get("value"))), 10000)); // the server has dropped it
    }

    /** The profile's row showing the address as verified, or null. */
    private static View row(Activity profile, String address) {
        ViewGroup rows = profile.findViewById(R.id.user_profile_email_container);
        // The first child whose value equals the address exactly, case included, and whose
        // verified mark is shown is returned. isShown also requires every ancestor to be visible,
        // so a hidden row never counts.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView value = rows.getChildAt(i).findViewById(R.id.user_profile_value);
            if (address.equals(value.getText().toString())
                    && rows.getChildAt(i).findViewById(R.id.user_profile_contact_method_action_verified).isShown()) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
