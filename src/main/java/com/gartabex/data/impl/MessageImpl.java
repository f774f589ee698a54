/*
 * Base message that stores id, conversation, author, timestamp, content, status and a local flag.
 * The game, multimedia and conversation message classes extend it. Equality and hashing use only
 * the message id. copy clones the runtime class field by field.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;

public class MessageImpl implements Message, Cloneable {

    private String messageId;
    private String conversationId;
    private ContactMethod author;
    private long timestamp;
    private MessageContent content;
    /**
     * An int with no named values here; it is 0 until setMessageStatus is called.
     */
    private int messageStatus;
    private boolean localMessage;

    public MessageImpl() {
    }

    public MessageImpl(String messageId, String conversationId, ContactMethod author, String text, boolean localMessage) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.author = author;
        // The text is wrapped in a content object with no media URL. Subclasses keep their own
        // media fields separately.
        this.content = new MessageContentImpl(text, null);
        this.localMessage = localMessage;
        // The construction time becomes the timestamp; subclasses or callers can replace it
        // afterwards through setTimestamp.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String getId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public ContactMethod getAuthor() {
        return author;
    }

    public void setAuthor(ContactMethod author) {
        this.author = author;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    @Override
    public int getMessageStatus() {
        return messageStatus;
    }

    @Override
    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public boolean isLocalMessage() {
        return localMessage;
    }

    public void markAsLocal(boolean localMessage) {
        this.localMessage = localMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only ids are compared. Two messages with id "a" but different text are equal, and a
        // message with a null id equals only itself.
        return o instanceof Message && messageId != null && messageId.equals(((Message) o).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps this consistent with equals, since equals matches by
        // id alone.
        return messageId == null ? 0 : messageId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + messageId + ", conversationId=" + conversationId + ", author=" + author
                + ", timestamp=" + timestamp + ", status=" + messageStatus + ", local=" + localMessage + ", content=" + content + "}";
    }

    /** A field-by-field copy of this message (of its subclass too). */
    public MessageImpl copy() {
        try {
            // Object.clone is shallow: the copy shares the author and content objects with the
            // original, and subclass fields are copied too because the runtime class is cloned.
            // Because this class implements Cloneable, the catch does not run in practice.
            return (MessageImpl) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
