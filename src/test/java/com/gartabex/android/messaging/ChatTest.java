package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.data.ContactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app user composes "hello" to another user, who gets it over XMPP and replies into the thread. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Test
    public void composeHelloAndSeeTheReply() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            ContactMethod toB = AppRun.api().getContactsService().getAndAddContactMethod(null, b.jid,
                    ContactMethod.ContactMethodType.JID, null, null);
            Activity compose = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                    .putExtra(ComposeActivity.REAL_CONTACT_METHOD_BUNDLE, toB));
            ((EditText) compose.findViewById(R.id.messageInput)).setText("hello");
            compose.findViewById(R.id.sendButton).performClick();
            Intent thread = AppRun.nextStarted(compose, 10000);
            assertEquals(ConversationActivity.class.getName(), thread.getComponent().getClassName());
            Activity conversation = AppRun.launch(thread);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation).contains("hello"), 5000));
            assertTrue(AppRun.idleUntil(() -> b.messageWith("hello") != null, 5000));
            String threadId = b.messageWith("hello").replaceAll(".*<thread>(.*)</thread>.*", "$1");
            b.say(AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress(),
                    threadId, "hi A");
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation).contains("hi A"), 5000));
        }
    }
}
