/*
 * Immutable record of one incoming message for the quick-reply pager: the conversation and message
 * ids, the title, text and time, and the sender. Every field is final and set only by the
 * constructor.
 */
package com.gartabex.data;

/** One incoming message shown in the quick-reply pager. */
public class QuickReply {

    private final String conversationId;
    private final String messageId;
    private final String messageTitle;
    private final String messageText;
    private final long messageTimeStamp;
    /**
     * Held by reference, not copied.
     */
    private final Persona senderPersona;

    public QuickReply(String conversationId, String messageId, String messageTitle, String messageText, long messageTimeStamp,
                      Persona senderPersona) {
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.messageTitle = messageTitle;
        this.messageText = messageText;
        this.messageTimeStamp = messageTimeStamp;
        this.senderPersona = senderPersona;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageText() {
        return messageText;
    }

    public long getMessageTimeStamp() {
        return messageTimeStamp;
    }

    public Persona getSenderPersona() {
        return senderPersona;
    }
}
