/*
 * Drives phone verification end to end under Robolectric. checkScreenFor adds a generated number
 * through the profile's add-number screen and launches the code screen the app then starts. The
 * stub backend supplies the code it issued for that number, and smsArrives broadcasts it in an SMS
 * that smsPdu builds. Each test then confirms the dialog naming the number's last four digits and
 * checks the code boxes, the closing screen or the server's verified flag. The order matters: the
 * code is read from the backend only after the add request went out, and the SMS is sent only once
 * the code screen exists.
 */
package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.CheckPhoneVerificationActivity;
import com.gartabex.android.activity.VerificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Verify a phone number, added from my profile, with the code an SMS brings (the short-code receiver fills it in, the boxes read it in order). */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    /** A GSM SMS-DELIVER PDU from a short code, its body in UCS-2. */
    static byte[] smsPdu(String body) {
        // UTF-16BE gives two bytes per character, matching the UCS-2 body that the header
        // announces.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The 16 header bytes are written as they stand, ahead of the length byte and the body.
        pdu.write(new byte[] {0, 0x04, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 0x08, 0x62, 0x10, 0x10, 0, 0, 0, 0}, 0, 16);
        // write(int) keeps only the low eight bits, so the length byte is exact only up to 255
        // bytes; "Your code is 1234" is 17 characters and gives 34.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** Adds the number from my profile and opens the screen that takes its code. */
    static Activity checkScreenFor(String number) {
        Activity add = Ui.follow(Ui.profile(), R.id.user_profile_add_number, VerificationsActivity.class);
        // The field takes the number without its leading "+1": for "+12025551234" it gets
        // "2025551234".
        Ui.type(add, R.id.phone_editText, number.substring(2));
        Ui.tap(add, R.id.send_phone);
        // Waits up to 15 s for the Intent the add screen starts after the send tap, and requires
        // it to name the code screen before launching it.
        Intent check = AppRun.nextStarted(add, 15000);
        assertEquals(CheckPhoneVerificationActivity.class.getName(), check.getComponent().getClassName());
        return AppRun.launch(check);
    }

    /**
     * Each PDU is one element of the "pdus" array, so passing two PDUs delivers a two-part message
     * in a single SMS_RECEIVED broadcast tagged with the 3gpp format.
     */
    static void smsArrives(Object... pdus) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    }

    @Test
    public void verifyPhoneWithSmsCode() {
        String user = Ui.newUser("phone-sms");
        // The remainder of nanoTime by 9000, plus 1000, gives a four-digit suffix: a remainder of
        // 234 yields "+12025551234".
        String number = "+1202555" + (1000 + (int) (System.nanoTime() % 9000));
        Activity checkScreen = checkScreenFor(number);
        String code = AppRun.backend().verificationCode(number);
        smsArrives(smsPdu("Your code is " + code));
        // substring(8) is the last four digits, which the confirmation dialog must show before its
        // positive button is pressed.
        Ui.press(Ui.dialogSaying(number.substring(8)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(code, Ui.readOnScreen(checkScreen, VerificationTest.CODE_BOXES)); // the boxes read it in order
        assertTrue(checkScreen.isFinishing());
        assertTrue(VerificationTest.verifiedOnServer(user, number));
    }

    /** The SMS comes after the user typed the first digit: the whole code is sent once, no wrong-code notice shows. */
    @Test
    public void smsCodeAfterTypedDigit() {
        String user = Ui.newUser("phone-typed-digit");
        String number = "+1202555" + (1000 + (int) (System.nanoTime() % 9000));
        Activity checkScreen = checkScreenFor(number);
        String code = AppRun.backend().verificationCode(number);
        // The first box is focused and given the first digit before the SMS arrives, so the
        // filled-in code lands on a screen where typing has begun.
        checkScreen.findViewById(VerificationTest.CODE_BOXES[0]).requestFocus();
        Ui.type(checkScreen, VerificationTest.CODE_BOXES[0], code.substring(0, 1));
        smsArrives(smsPdu("Your code is " + code));
        Ui.press(Ui.dialogSaying(number.substring(8)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkScreen.isFinishing());
        assertTrue(VerificationTest.verifiedOnServer(user, number));
        String wrongCode = checkScreen.getString(R.string.error_wrong_code);
        // Every dialog shown during the test is checked; String.valueOf turns a null message into
        // "null", so dialogs without a message pass.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(wrongCode));
        }
    }

    @Test
    public void codeInTheFirstPartOfATwoPartSms() {
        Ui.newUser("phone-two-part-sms");
        String number = "+1202555" + (1000 + (int) (System.nanoTime() % 9000));
        Activity checkScreen = checkScreenFor(number);
        String code = AppRun.backend().verificationCode(number);
        // Both PDUs go in one broadcast, with the code only in the first, and the boxes must then
        // hold exactly that code.
        smsArrives(smsPdu("Your code is " + code), smsPdu(". Do not share it with anyone."));
        Ui.press(Ui.dialogSaying(number.substring(8)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(code, Ui.readOnScreen(checkScreen, VerificationTest.CODE_BOXES));
    }
}
