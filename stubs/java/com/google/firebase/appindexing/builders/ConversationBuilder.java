// Stand-in for Firebase App Indexing's conversation builder.
package com.google.firebase.appindexing.builders;

public final class ConversationBuilder extends IndexableBuilder<ConversationBuilder> {
    ConversationBuilder() {
        super("Conversation");
    }
}
