/*
 * A caller registers a MessageWrapperListener, then calls connect with a persona and a service
 * ticket. The send calls return nothing. MessageServiceImpl learns their outcome later from the
 * listener: sent, failed, a policy error, or delivered. Incoming messages, group messages, game
 * stanzas, typing and chat states arrive through the same listener, named by JIDs and a
 * conversation (thread) id. XmppMonitorListener is a separate channel for connection events and
 * pongs. The owner pushes in foreground and network state through isForeground and
 * setNetworkConnected.
 */
package com.gartabex.messaging;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** The messaging transport (XMPP): connection, conversations, sending, and the events it reports. */
public interface MessageWrapper extends StorageWrapper.StorageListener, Destroyable {

    /** Chat states reported besides typing. */
    enum State {
        Active, Gone, Inactive
    }

    /** Connection events for the network monitor. */
    interface XmppMonitorListener {
        void onConnected();

        void onDisconnected();

        void onPong(long time);

        void onConnecting();
    }

    /**
     * MessageServiceImpl registers one of these in its constructor and removes it in destroy.
     */
    interface MessageWrapperListener {
        void onConnected();

        void onDisconnected();

        void onAuthenticationSuccess(String jid);

        void onAuthenticationFailed(String jid, int errorCode);

        void onConversationCreationFailed(Conversation conversation, int errorCode);

        void onConversationUpdated(String conversationId);

        /**
         * MessageServiceImpl passes the third argument on to its listeners as the send's analytics
         * map.
         */
        void onMessageSent(Message message, Conversation conversation, HashMap<String, String> core);

        void onSendMessageFailed(Conversation conversation, Message message, int errorCode);

        /**
         * The message is named by id, so the receiver looks it up in its database, and the result
         * may be null.
         */
        void onSendMessageFailedPolicyError(Conversation conversation, String messageId, int errorCode, String errorText, String entitlementCode);

        void onSendGroupMessageFailedPolicyError(Conversation conversation, String messageId, int errorCode, String errorText, List<String> phoneNumbers, String numbers);

        /**
         * conversationId names a second conversation, which MessageServiceImpl looks up and
         * reports as the previous conversation.
         */
        void onSendGroupMessageNptnAllocateFailedPolicyError(Conversation conversation, String messageId, int errorCode, String errorText, List<String> failedJids, String conversationId);

        /**
         * MessageServiceImpl looks the message up by id and moves it to delivered; an unknown id
         * is ignored.
         */
        void onMessageDelivered(String senderJid, String localJid, String messageId, boolean isActive);

        /**
         * MessageServiceImpl looks up the conversation by this id first. Failing that, it finds or
         * creates the conversation of the sender and the logged in user.
         */
        void onMessageReceived(String messageId, String conversationId, String body, String fromJid, String toJid);

        /**
         * MessageServiceImpl stores mediaUrl, smsAssetUrl, mimeType, assetType and mediaKey in a
         * MultiMediaMessageImpl.
         */
        void onMultiMediaMessageReceived(String messageId, String conversationId, String body, String fromJid, String toJid,
                                         String mediaUrl, String smsAssetUrl, String mimeType, String assetType, String mediaKey);

        /**
         * addresses are the members' JIDs; MessageServiceImpl drops any it cannot resolve to a
         * contact method.
         */
        void onGroupMessageReceived(String messageId, String conversationId, String body, String fromJid, List<String> addresses);

        void onGroupMultiMediaMessageReceived(String messageId, String conversationId, String body, String fromJid, List<String> addresses,
                                              String mediaUrl, String smsAssetUrl, String mimeType, String assetType, String mediaKey);

        void onGameInviteReceived(String messageId, String conversationId, String fromJid, String toJid, String action, String gameId,
                                  String sessionId, String imageUrl, String encryptionKey, String assetType, String mimeType);

        void onGameNudgeReceived(String messageId, String conversationId, String fromJid, String toJid, String action, String gameId,
                                 String sessionId, String imageUrl, String encryptionKey, String assetType, String mimeType);

        /**
         * MessageServiceImpl builds the game message from the first set of media fields only.
         */
        void onGameAcceptanceReceived(String messageId, String conversationId, String fromJid, String toJid, String action, String gameId,
                                      String sessionId, String imageUrl, String encryptionKey, String assetType, String mimeType,
                                      String senderUrl, String senderKey, String senderAssetType, String senderMimeType);

        void onTypingChanged(boolean isTyping, String fromJid, String toJid);

        void onChatStateReceived(State state, String fromJid, String toJid);
    }

    void addNetworkListener(XmppMonitorListener listener);

    void removeNetworkListener(XmppMonitorListener listener);

    void addListener(MessageWrapperListener listener);

    void removeListener(MessageWrapperListener listener);

    /**
     * MessageServiceImpl calls this from its own connect method, passing both values unchanged.
     */
    void connect(Persona persona, String serviceTicket);

    void disconnect();

    boolean isConnected();

    /** True/false once the roster is known; null when there is no session. */
    Boolean isOnline(String jid);

    /**
     * MessageServiceImpl calls this when the app moves between foreground and background.
     */
    void isForeground(boolean isForeground);

    /**
     * MessageServiceImpl forwards its network connected and disconnected events here.
     */
    void setNetworkConnected(boolean isConnected);

    void resetReconnectTimer(String serviceTicket);

    void setAddressAndPort(String address, int port);

    void getConversation(UUID id, List<ContactMethod> contactMethods);

    /**
     * MessageServiceImpl calls this each time a conversation is opened.
     */
    void getConversation(Conversation conversation);

    void getGroupConversation(Conversation conversation, ContactMethod contactMethod);

    void sendMessage(Conversation conversation, Message message, HashMap<String, String> core);

    /**
     * MessageServiceImpl passes the logged in persona's own JID contact method as contactMethod.
     */
    void sendGroupMessage(Conversation conversation, Message message, ContactMethod contactMethod, HashMap<String, String> core);

    void sendGameMessage(Conversation conversation, GameMessage message);

    /**
     * MessageServiceImpl forwards typingOccurred here for a non-null conversation.
     */
    void typingChanged(Conversation conversation, boolean isStartTyping);

    void setChatState(Conversation conversation, State state);
}
