/*
 * Tests message storage for a freshly registered user in a new conversation with one friend. In
 * the first test, two messages saved through the database wrapper must read back oldest first, and
 * the message service must rebuild the same two after the conversation is unloaded and loaded
 * again. In the second test, a game invitation that wraps another game message is saved, and its
 * local flag and the receiver's mime and asset types must come back intact. Addresses built from
 * System.nanoTime() give each run a user and a friend that no earlier test touched.
 */
package com.gartabex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.data.GameMessage;
import com.gartabex.data.User;
import com.gartabex.data.impl.GameMessageImpl;
import com.gartabex.data.impl.MessageImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app database: a conversation's messages stored through DatabaseImpl read back whole, oldest first, also through the message service. */
@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    @Test
    public void conversationWithTwoMessagesReadBack() {
        AppRun.registerAndLogIn("db-" + System.nanoTime() + "@example.com", "secret12");
        User user = AppRun.api().getUserService().getLoggedInUser();
        com.gartabex.contacts.ContactsService contacts = AppRun.api().getContactsService();
        com.gartabex.data.ContactMethod friend = contacts.getPersonaByJid("friend-" + System.nanoTime() + "@gartabex.com").getJidContactMethod();
        com.gartabex.messaging.MessageService messages = AppRun.api().getMessageService();
        // The conversation is looked up by its participant list, which here holds only the
        // friend's contact method.
        com.gartabex.data.Conversation conversation = messages.getConversation(java.util.Collections.singletonList(friend));
        long now = System.currentTimeMillis();
        for (String text : new String[] {"first", "second"}) {
            MessageImpl m = new MessageImpl(java.util.UUID.randomUUID().toString(), conversation.getId(), user.getCurrentPersona().getJidContactMethod(), text, true);
            // The post-increment spaces the timestamps one millisecond apart, for example t for
            // "first" and t+1 for "second", so oldest-first order has no tie to resolve.
            m.setTimestamp(now++);
            assertTrue(AppRun.api().getDatabaseWrapper().saveMessage(m, conversation, user));
        }
        java.util.List<com.gartabex.data.Message> read = AppRun.api().getDatabaseWrapper().getMessages(conversation.getId(), user, contacts, false);
        assertEquals(2, read.size());
        assertEquals("first", read.get(0).getContent().getText());
        // Unloading before loading makes the size check below see the list as loaded back from
        // storage.
        messages.unloadConversationFromDatabase(conversation);
        messages.loadConversationFromDatabase(conversation);
        // The load is awaited by polling for up to 5000 ms rather than being read at once.
        assertTrue(AppRun.idleUntil(() -> conversation.getMessages().size() == 2, 5000));
        assertEquals("second", conversation.getMessages().get(1).getContent().getText());
    }

    /** A game the user sent, with a picture for each side, reads back as sent: local, the receiver's types each in place. */
    @Test
    public void sentGameReadBackWhole() {
        AppRun.registerAndLogIn("dbgame-" + System.nanoTime() + "@example.com", "secret12");
        User user = AppRun.api().getUserService().getLoggedInUser();
        com.gartabex.contacts.ContactsService contacts = AppRun.api().getContactsService();
        com.gartabex.data.ContactMethod friend = contacts.getPersonaByJid("friend-" + System.nanoTime() + "@gartabex.com").getJidContactMethod();
        com.gartabex.data.Conversation conversation = AppRun.api().getMessageService().getConversation(java.util.Collections.singletonList(friend));
        com.gartabex.data.ContactMethod me = user.getCurrentPersona().getJidContactMethod();
        String id = java.util.UUID.randomUUID().toString();
        // This message holds one side's JPEG picture; the message below wraps it and adds the
        // receiver's GIF picture, so a single saved row must carry both sides.
        GameMessageImpl mine = new GameMessageImpl(GameMessage.Action.INVITE, id, conversation.getId(), me, "", true,
                "game1", "session1", "https://media.example/mine.jpg", "key1", "Game", "image/jpeg");
        GameMessageImpl sent = new GameMessageImpl(GameMessage.Action.INVITE, id, conversation.getId(), me, "", true,
                mine, "https://media.example/theirs.gif", "key2", "Message", "image/gif");
        // Only the wrapping message is saved, and the wrapped one reaches the database through it.
        assertTrue(AppRun.api().getDatabaseWrapper().saveMessage(sent, conversation, user));
        GameMessage read = (GameMessage) AppRun.api().getDatabaseWrapper().getMessages(conversation.getId(), user, contacts, false).get(0);
        // This user built the message, so it must come back marked local.
        assertTrue(((MessageImpl) read).isLocalMessage());
        // The receiver's types come from the wrapping message, not from the wrapped one's
        // "image/jpeg" and "Game".
        assertEquals("image/gif", read.getReceiverMimeType());
        assertEquals("Message", read.getReceiverAssetType());
    }
}
