package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.data.ContactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text shared from another app lands in Compose's input and is sent to the chosen user. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void sharedTextIsSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            ContactMethod toB = AppRun.api().getContactsService().getAndAddContactMethod(null, b.jid,
                    ContactMethod.ContactMethodType.JID, null, null);
            Activity compose = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                    .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
                    .putExtra(ComposeActivity.REAL_CONTACT_METHOD_BUNDLE, toB));
            assertTrue(((EditText) compose.findViewById(R.id.messageInput)).getText().toString().equals("shared words"));
            compose.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> b.messageWith("shared words") != null, 10000));
        }
    }
}
