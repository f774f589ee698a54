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
import com.gartabex.android.activity.MessagingCallingSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signature is switched on, typed and handed back on leaving; settings and the editor show it again. */
@RunWith(RobolectricTestRunner.class)
public class MessageSignatureTest {
    @Test
    public void signatureSavedAndShown() {
        AppRun.registerAndLogIn("signature@settings.test", "secret123");
        Activity settings = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), MessagingCallingSettingsActivity.class));
        settings.findViewById(R.id.message_signature_linear_layout).performClick();
        Intent edit = AppRun.nextStarted(settings, 2000);
        assertEquals(MessageSignatureActivity.class.getName(), edit.getComponent().getClassName());

        Activity editor = AppRun.launch(edit);
        editor.findViewById(R.id.display_signature_linear_layout).performClick();
        EditText text = (EditText) editor.findViewById(R.id.message_signature_edit_text);
        assertTrue(text.isEnabled());
        text.setText("Sent with Gartabex");
        assertEquals("18", ((TextView) editor.findViewById(R.id.message_signature_text_count_text_view)).getText().toString());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        shadowOf(settings).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("Sent with Gartabex", ((TextView) settings.findViewById(R.id.message_signature_value)).getText().toString());
        assertTrue(AppRun.api().getStorage().isMessageSignatureEnabled());
        Activity again = AppRun.launch(edit);
        assertEquals("Sent with Gartabex", ((EditText) again.findViewById(R.id.message_signature_edit_text)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_message_signature_switch)).isChecked());
    }
}
