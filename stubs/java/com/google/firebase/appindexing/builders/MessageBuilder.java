// Stand-in for Firebase App Indexing's message builder.
package com.google.firebase.appindexing.builders;

import java.util.Date;

public final class MessageBuilder extends IndexableBuilder<MessageBuilder> {
    MessageBuilder() {
        super("Message");
    }

    public MessageBuilder setIsPartOf(ConversationBuilder... conversations) {
        return put("isPartOf", conversations);
    }

    public MessageBuilder setSender(PersonBuilder sender) {
        return put("sender", sender);
    }

    public MessageBuilder setRecipient(PersonBuilder... recipients) {
        return put("recipient", recipients);
    }

    public MessageBuilder setDateSent(Date date) {
        properties.putLong("dateSent", date.getTime());
        return this;
    }

    public MessageBuilder setDateReceived(Date date) {
        properties.putLong("dateReceived", date.getTime());
        return this;
    }
}
