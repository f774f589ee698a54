/*
 * Declares the shared view of a one-to-one or group conversation, told apart by getType. The
 * static lookup delegates to ConversationImpl's registry, so callers reach the same live object by
 * id.
 */
package com.gartabex.data;

import com.gartabex.data.impl.ConversationImpl;

import java.io.Serializable;
import java.util.List;

/** A one-to-one (TYPE_NON_MULTICONVERSATION) or group (TYPE_MULTICONVERSATION) conversation. */
public interface Conversation extends Serializable {

    /**
     * Values returned by getType; ConversationImpl starts at 1.
     */
    int TYPE_NON_MULTICONVERSATION = 1;
    int TYPE_MULTICONVERSATION = 2;

    /** The live conversation known under this id, or null. */
    static Conversation getConversation(String id) {
        return ConversationImpl.getConversation(id);
    }

    String getId();

    int getType();

    List<ContactMethod> getContactMethods();

    List<Message> getMessages();

    String getTopic();

    String getTitle();

    String getGroupConversationAvatarUrl();

    int getNrOfUnreadConversationMessages();

    long getLastActivityTimestamp();

    boolean isMember(Contact contact);

    boolean isSelected();

    void setSelected(boolean selected);
}
