/*
 * Turns the message signature on from Message and calling settings, types it, and returns to
 * settings. It then sends texts to phone numbers to check the signature is appended, and later
 * left off. The editor's result is delivered to settings through receiveResult before the settings
 * label is checked. Sending needs a phone number on the persona and a connected message service,
 * so the test requests a number and waits for both. The text helper opens Compose, enters the
 * number and body, and presses send.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.MessageSignatureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signature is switched on, typed and handed back on leaving; settings and the editor show it again. A text to a
 * phone number then carries it, and none once the switch is off.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSignatureTest {
    @Test
    public void signatureSavedAndShown() {
        AppRun.registerAndLogIn("signature@settings.test", "secret123");
        Activity settings = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.message_calling_settings));
        settings.findViewById(R.id.message_signature_linear_layout).performClick();
        Intent edit = AppRun.nextStarted(settings, 2000);
        assertEquals(MessageSignatureActivity.class.getName(), edit.getComponent().getClassName());

        Activity editor = AppRun.launch(edit);
        // The row click is expected to turn the switch on and enable the text field, as asserted
        // next.
        editor.findViewById(R.id.display_signature_linear_layout).performClick();
        EditText text = (EditText) editor.findViewById(R.id.message_signature_edit_text);
        assertTrue(text.isEnabled());
        text.setText("Sent with Gartabex");
        // The counter reads 18, the length of "Sent with Gartabex".
        assertEquals("18", ((TextView) editor.findViewById(R.id.message_signature_text_count_text_view)).getText().toString());
        // Leaving with back finishes the editor, and its result is handed over below.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        shadowOf(settings).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("Sent with Gartabex", ((TextView) settings.findViewById(R.id.message_signature_value)).getText().toString());
        assertTrue(AppRun.api().getStorage().isMessageSignatureEnabled());
        // Relaunching the same intent shows the stored signature with the switch still on.
        Activity again = AppRun.launch(edit);
        assertEquals("Sent with Gartabex", ((EditText) again.findViewById(R.id.message_signature_edit_text)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_message_signature_switch)).isChecked());

        AppRun.api().getTptnService().getNewTPTNByLocaleId("1", AppRun.backend().issueRecaptchaToken()); // texts to numbers need one
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn(), 10000));
        assertTrue(AppRun.idleUntil(AppRun.api().getMessageService()::isConnected, 10000));
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        text("hello", "+12125550193");
        // The signature follows the body after a newline.
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().sentBodies(me, "+12125550193@sms.gartabex.com")
                .contains("hello\nSent with Gartabex"), 10000));

        again.findViewById(R.id.display_signature_linear_layout).performClick(); // switched off
        text("bye", "+12125550194");
        // After the switch is turned off, the second number's texts are expected to include a
        // plain "bye".
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().sentBodies(me, "+12125550194@sms.gartabex.com").contains("bye"), 10000));
    }

    /** Sends a text to the number from Compose, opened by Home's Messages menu (New message). */
    private static void text(String body, String number) {
        Activity compose = AppRun.openCompose();
        ((TextView) compose.findViewById(R.id.searchContact)).setText(number);
        compose.findViewById(R.id.messageInput).requestFocus(); // on to the message: the typed number becomes the recipient
        ((EditText) compose.findViewById(R.id.messageInput)).setText(body);
        compose.findViewById(R.id.sendButton).performClick();
    }
}
