package com.gartabex.data;

import java.io.Serializable;

/** A message of a conversation. */
public interface Message extends Serializable {

    /** Status of a message whose sending failed (shown with the error overlay, offered for resend). */
    int MESSAGE_STATUS_SENDING_FAILED = 3;

    String getId();

    String getConversationId();

    ContactMethod getAuthor();

    long getTimestamp();

    MessageContent getContent();

    int getMessageStatus();

    void setMessageStatus(int messageStatus);

    void setTimestamp(long timestamp);
}
