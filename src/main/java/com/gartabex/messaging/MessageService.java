/*
 * Contract of the messaging service used by the screens. It covers listener registration, looking
 * up and creating conversations, loading and trimming message history, and sending, resending and
 * deleting text and media in one-to-one or group conversations. It also covers read marking,
 * typing, topics, avatars, drafts, Npconvo messages, messages arriving by push, and the XMPP
 * endpoint. Methods that return void and touch the network or the database answer through
 * MessageListener or MessageServicePushNotificationListener callbacks.
 */
package com.gartabex.messaging;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.PendingMultiMediaMessage;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.Destroyable;
import java.util.HashMap;
import java.util.List;

public interface MessageService extends Destroyable {

    void addListener(MessageListener listener);

    void removeListener(MessageListener listener);

    void addNotificationListener(NotificationListener listener);

    void addMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener);

    void removeMessageServicePushNotificationServiceListener(MessageServicePushNotificationListener listener);

    boolean isConnected();

    /**
     * Returns the two-party conversation of this contact method and the logged in persona,
     * creating and storing one when none exists.
     */
    Conversation getConversation(ContactMethod contactMethod);

    /**
     * Members match by address, ignoring case and order, and the sizes must be equal. A null or
     * empty list returns null and creates nothing.
     */
    Conversation getConversation(List<ContactMethod> contactMethods);

    Conversation getConversationForMissedCall(ContactMethod contactMethod);

    /**
     * Unlike getConversation, this never creates a conversation; a null contact method gives
     * false.
     */
    boolean doesConversationExist(ContactMethod contactMethod);

    Conversation findConversationById(String conversationId);

    /**
     * MessageServiceImpl returns a copy of its cached list, sorted by last activity with the
     * newest first.
     */
    List<Conversation> getConversationsList(Persona persona);

    /**
     * Runs in the background: it reloads the conversations from the database and answers with
     * onConversationsListUpdated.
     */
    void getConversationList();

    void refreshConversations();

    void refreshConversation(Conversation conversation);

    /**
     * The cookie is not read; it is handed back to each push listener's onConversationRefreshed.
     */
    void refreshMessagesWithConversationId(String conversationId, Object cookie);

    boolean hasCurrentPersonaMessages();

    Conversation getOpenConversation();

    void openConversation(Conversation conversation);

    void closeConversation(Conversation conversation);

    void loadConversationFromDatabase(Conversation conversation);

    /**
     * Trims the conversation's in-memory messages to the last one.
     */
    void unloadConversationFromDatabase(Conversation conversation);

    /**
     * Runs in the background and answers with onMessagesFetched.
     */
    void getMessagesByConversationId(Conversation conversation);

    Message getMessageById(String messageId);

    /**
     * A conversation with more than two members is split into one two-party thread per recipient,
     * and each thread gets its own copy of the message.
     */
    void sendMessage(Conversation conversation, String text);

    void sendMessage(Conversation conversation, List<PendingMultiMediaMessage> media, String text, HashMap<String, String> analytics);

    void sendGroupMessage(Conversation conversation, String text);

    void sendGroupMessage(Conversation conversation, List<PendingMultiMediaMessage> media, String text, HashMap<String, String> analytics);

    void resendMessage(Conversation conversation, Message message);

    void resendGroupMessage(Conversation conversation, Message message);

    /**
     * While this is true, a message stored for sending is not reported with onMessageUpdated; the
     * conversation update still goes out.
     */
    void setAvoidMarkingSendingMessage(boolean avoid);

    void deleteMessageFromConversation(Conversation conversation, Message message);

    void removeConversations(List<Conversation> conversations);

    /**
     * Passing true also zeroes the local unread counts. The persona may be null, and then the
     * current one is used.
     */
    void markConversationsRead(List<Conversation> conversations, Persona persona, boolean read);

    void typingOccurred(Conversation conversation, boolean isTyping);

    void setTopic(Conversation conversation, String topic);

    void updateGroupConversationAvatarUrl(Conversation conversation, String avatarUrl);

    String getDraftMessage(Conversation conversation);

    void saveDraftMessage(Conversation conversation, String draft);

    boolean isNpconvo(Conversation conversation);

    void saveNpconvoMessage(NpConvoMessage npConvoMessage);

    void saveNpConvoViewBeacon(NpConvoMessage npConvoMessage);

    /**
     * MessageServiceImpl stores a pushed message as received and unread, but only when its
     * conversation already exists. No listener is told.
     */
    void saveTextMessageFromPush(String messageId, String conversationId, String text, String fromJid, String toJid, long timestamp);

    void saveMultiMediaMessageFromPush(String messageId, String conversationId, String text, String fromJid, String toJid, String mediaContent, String mediaUrl, String mimeType, String messageType, String cipherKey, long timestamp);

    String getXmppServerDomain();

    int getXmppPort();

    /**
     * Goes straight to the message wrapper.
     */
    void setAddressAndPort(String address, int port);
}
