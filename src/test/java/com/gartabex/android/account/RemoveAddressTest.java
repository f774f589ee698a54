package com.gartabex.android.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.FriendMatchingInfoActivity;
import com.gartabex.user.VerificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Remove a verified phone number from the account. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAddressTest {
    @Test
    @SuppressWarnings("unchecked")
    public void removeVerifiedPhone() {
        String user = Ui.newUser("j9");
        String number = "+1202556" + (1000 + (int) (System.nanoTime() % 9000));
        VerificationService verifications = AppRun.api().getVerificationService();
        verifications.verifyAddress(number, VerificationService.VerificationType.PHONE, false);
        AppRun.idleUntil(() -> AppRun.backend().verificationCode(number) != null, 10000);
        verifications.confirmPhoneVerification(number, AppRun.backend().verificationCode(number));
        assertTrue(AppRun.idleUntil(() -> VerificationTest.verifiedOnServer(user, number), 10000));

        Activity info = Ui.open(FriendMatchingInfoActivity.class, FriendMatchingInfoActivity.FRIEND_MATCHING_BUNDLE_VALUE, number);
        Ui.tap(info, R.id.delete_address_button);
        Ui.press(Ui.dialogSaying(info.getString(R.string.phone_number)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.idleUntil(info::isFinishing, 15000));
        assertTrue(AppRun.idleUntil(() -> ((List<Map<String, Object>>) Ui.account(user).get("verifications")).stream()
                .noneMatch(v -> number.equals(v.get("value"))), 10000)); // the server has dropped it
    }
}
