package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.messaging.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Issue 5: the API as GartaBexApplication builds it sends a message to the stub server and reads it back from the database. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    @Test
    public void sentMessageIsStoredAsSent() throws Exception {
        try (Peer peer = new Peer(AppRun.backend(), "p" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("s" + System.nanoTime() + "@example.com", "secret123");
            MessageService messages = ((GartaBexApplication) RuntimeEnvironment.getApplication()).getGartaBexAPI().getMessageService();
            ContactMethod to = AppRun.api().getContactsService().getAndAddContactMethod(null, peer.jid, ContactMethod.ContactMethodType.JID, null, null);
            Conversation c = messages.getConversation(Arrays.asList(to,
                    AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod()));
            assertTrue(AppRun.idleUntil(messages::isConnected, 10000));
            messages.sendMessage(c, "stored");
            assertTrue(AppRun.idleUntil(() -> peer.messageWith("stored") != null, 10000));
            assertTrue(AppRun.idleUntil(() -> {
                List<Message> saved = AppRun.api().getDatabaseWrapper().getMessages(c.getId(),
                        AppRun.api().getUserService().getLoggedInUser(), AppRun.api().getContactsService(), true);
                return saved != null && saved.size() == 1 && "stored".equals(saved.get(0).getContent().getText())
                        && saved.get(0).getMessageStatus() != Message.MESSAGE_STATUS_SENDING_FAILED
                        && saved.get(0).getMessageStatus() != 2;
            }, 5000));
        }
    }
}
