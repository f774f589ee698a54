/*
 * Callbacks of the message service: received and updated messages, fetched history, send success
 * and failure, policy violations, Tptn allocation, blocked sends, typing, and changes to the
 * conversation list, membership, topic and type. MessageServiceImpl fires its callbacks on the UI
 * thread through its report helper. Several of them answer asynchronous calls such as
 * getMessagesByConversationId or removeConversations.
 */
package com.gartabex.messaging;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import java.util.HashMap;
import java.util.List;

public interface MessageListener {

    void onMessageReceived(Conversation conversation, Message message);

    void onMessageUpdated(Conversation conversation, Message message);

    /**
     * In MessageServiceImpl, count is messages.size(), and the list holds the conversation's
     * stored messages with the oldest first.
     */
    void onMessagesFetched(Conversation conversation, List<Message> messages, int count);

    /**
     * analytics is the map that the message wrapper reports with onMessageSent.
     */
    void onSendMessageSuccess(Conversation conversation, Message message, HashMap<String, String> analytics);

    /**
     * MessageServiceImpl passes Message.MESSAGE_STATUS_SENDING_FAILED as errorCode.
     */
    void onSendMessageFailed(Conversation conversation, Message message, int errorCode);

    void onSendMessagePolicyViolation(Conversation conversation, Message message, int errorCode, String reason, String entitlementMissingCode);

    void onSendGroupMessagePolicyViolation(Conversation conversation, Message message, int errorCode, List<String> addresses, String entitlementMissingNumbers);

    /**
     * MessageServiceImpl passes the failed message's text, the conversation found by the reported
     * conversation id as previousConversation, the failing conversation's topic, and a null
     * mediaPath.
     */
    void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String text, Conversation previousConversation, String topic, String mediaPath, List<String> addresses, int errorCode, String reason);

    void onTptnSuccessfullyAllocated();

    void onTptnFailed(int errorCode);

    void onNeedsTptn();

    /**
     * Fired in place of sending when any member of the conversation is blocked; the message is
     * neither stored nor sent.
     */
    void onUserMessageBlocked(Conversation conversation, Message message);

    void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean isTyping);

    void onConversationsListUpdated();

    /**
     * Both lists hold conversation ids. MessageServiceImpl makes one backend call for the whole
     * batch, so every id lands in the same list.
     */
    void onConversationsDeletedResult(List<String> deleted, List<String> notDeleted);

    void onConversationAdded(Conversation conversation);

    void onConversationOpened(Conversation conversation);

    void onConversationUpdated(Conversation conversation);

    void onConversationTopicChanged(Conversation conversation, String topic);

    void onConversationTypeChanged(Conversation conversation, int conversationType);

    void onMembersAdded(Conversation conversation);

    void onMembersRemoved(Conversation conversation);

    void onPersonaHasLeftConversation(Conversation conversation, Persona persona);
}
