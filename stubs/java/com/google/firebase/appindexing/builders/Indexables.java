// Stand-in for Firebase App Indexing's builder factory.
package com.google.firebase.appindexing.builders;

public final class Indexables {
    private Indexables() {
    }

    public static MessageBuilder messageBuilder() {
        return new MessageBuilder();
    }

    public static ConversationBuilder conversationBuilder() {
        return new ConversationBuilder();
    }

    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }
}
