/*
 * Verifies a second e-mail address with an issued code. The test turns the email-code flag on
 * through a system property and adds the address from the profile's add-email screen. It types the
 * code the stub backend issued into the four boxes, confirms the dialog naming the address and
 * checks that the server marks it verified. verifiedOnServer and CODE_BOXES are also used by the
 * phone verification tests.
 */
package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.CheckEmailVerificationActivity;
import com.gartabex.android.activity.VerificationsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Verify an e-mail with the code the server issued. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    @SuppressWarnings("unchecked")
    static boolean verifiedOnServer(String email, String value) {
        // Scans the account's verifications in order; the first entry whose value matches ignoring
        // case decides, true only when its "verified" is Boolean.TRUE, and no match gives false.
        for (Map<String, Object> v : (List<Map<String, Object>>) Ui.account(email).get("verifications")) {
            if (value.equalsIgnoreCase((String) v.get("value"))) {
                return Boolean.TRUE.equals(v.get("verified"));
            }
        }
        return false;
    }

    /** The code screens' four boxes, in the order focus moves through them as a code is typed. */
    static final int[] CODE_BOXES = {R.id.first_code_editText, R.id.second_code_editText, R.id.third_code_editText, R.id.fourth_code_editText};

    private static void enterCode(Activity a, String code) {
        // Focus starts on the first box as a user's would; each box then gets one character, so
        // the code needs at least four characters and any past the fourth are ignored.
        a.findViewById(CODE_BOXES[0]).requestFocus();
        for (int i = 0; i < CODE_BOXES.length; i++) {
            ((EditText) a.findViewById(CODE_BOXES[i])).setText(code.substring(i, i + 1));
        }
    }

    @After
    public void remoteConfigDefault() {
        // Clearing the property after each test keeps the email-code flag from carrying into later
        // tests in the same JVM.
        System.clearProperty("gartabex.remoteconfig.email_code_enabled");
    }

    /** Add an e-mail from my profile, type the code the server mailed (the boxes read it in order), the address is verified. */
    @Test
    public void verifyEmailWithIssuedCode() {
        // The flag is set before the user is registered and any screen opens.
        System.setProperty("gartabex.remoteconfig.email_code_enabled", "true");
        String user = Ui.newUser("verify-email");
        String address = Ui.email("verify-email-second");
        Activity add = Ui.follow(Ui.profile(), R.id.user_profile_add_email, VerificationsActivity.class);
        Ui.type(add, R.id.email_verification_editText, address);
        Ui.tap(add, R.id.verify_email);
        Intent check = AppRun.nextStarted(add, 15000);
        assertEquals(CheckEmailVerificationActivity.class.getName(), check.getComponent().getClassName());
        Activity checkScreen = AppRun.launch(check);
        // Read only after the verify tap has started the code screen, by which point the backend
        // has issued it.
        String code = AppRun.backend().verificationCode(address);
        enterCode(checkScreen, code);
        assertEquals(code, Ui.readOnScreen(checkScreen, CODE_BOXES));
        Ui.press(Ui.dialogSaying(address), DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkScreen.isFinishing());
        assertTrue(verifiedOnServer(user, address));
    }

}
