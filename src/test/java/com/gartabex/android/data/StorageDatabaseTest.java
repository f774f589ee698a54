package com.gartabex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.android.storage.StorageImpl;
import com.gartabex.data.User;
import com.gartabex.data.impl.MessageImpl;
import com.gartabex.user.impl.UserServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: the user saved and reloaded through StorageImpl. */
@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    @Test
    public void userSavedAndReloaded() {
        String email = "st-" + System.nanoTime() + "@example.com";
        AppRun.registerAndLogIn(email, "secret12");
        UserServiceImpl users = (UserServiceImpl) AppRun.api().getUserService();
        User saved = users.getLoggedInUser();
        StorageImpl reopened = new StorageImpl(RuntimeEnvironment.getApplication());
        assertEquals(com.gartabex.util.JidUtil.getJid(saved.getCurrentPersona().getJidContactMethod()), reopened.getLastLoggedInPersonaIdentifier());
        assertNotNull(reopened.getTicket(reopened.getLastLoggedInPersonaIdentifier()));
        users.restoreLoggedInUser();
        User reloaded = users.getLoggedInUser();
        assertEquals(saved.getUserId(), reloaded.getUserId());
        assertEquals(com.gartabex.util.UserUtil.getUsername(saved), com.gartabex.util.UserUtil.getUsername(reloaded));
    }

    /** A conversation with two messages stored through DatabaseImpl reads back whole, oldest first, also through the message service. */
    @Test
    public void conversationWithTwoMessagesReadBack() {
        AppRun.registerAndLogIn("db-" + System.nanoTime() + "@example.com", "secret12");
        User user = AppRun.api().getUserService().getLoggedInUser();
        com.gartabex.contacts.ContactsService contacts = AppRun.api().getContactsService();
        com.gartabex.data.ContactMethod friend = contacts.getPersonaByJid("friend-" + System.nanoTime() + "@gartabex.com").getJidContactMethod();
        com.gartabex.messaging.MessageService messages = AppRun.api().getMessageService();
        com.gartabex.data.Conversation conversation = messages.getConversation(java.util.Collections.singletonList(friend));
        long now = System.currentTimeMillis();
        for (String text : new String[] {"first", "second"}) {
            MessageImpl m = new MessageImpl(java.util.UUID.randomUUID().toString(), conversation.getId(), user.getCurrentPersona().getJidContactMethod(), text, true);
            m.setTimestamp(now++);
            assertTrue(AppRun.api().getDatabaseWrapper().saveMessage(m, conversation, user));
        }
        java.util.List<com.gartabex.data.Message> read = AppRun.api().getDatabaseWrapper().getMessages(conversation.getId(), user, contacts, false);
        assertEquals(2, read.size());
        assertEquals("first", read.get(0).getContent().getText());
        messages.unloadConversationFromDatabase(conversation);
        messages.loadConversationFromDatabase(conversation);
        assertTrue(AppRun.idleUntil(() -> conversation.getMessages().size() == 2, 5000));
        assertEquals("second", conversation.getMessages().get(1).getContent().getText());
    }
}
