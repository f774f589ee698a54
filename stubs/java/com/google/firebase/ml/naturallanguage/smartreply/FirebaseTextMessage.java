// Stand-in for ML Kit's smart reply conversation message.
package com.google.firebase.ml.naturallanguage.smartreply;

public class FirebaseTextMessage {
    final String text;
    final String userId;

    private FirebaseTextMessage(String text, String userId) {
        this.text = text;
        this.userId = userId;
    }

    /**
     * Drops the timestamp, which ML Kit keeps.
     */
    public static FirebaseTextMessage createForLocalUser(String text, long timestampMillis) {
        return new FirebaseTextMessage(text, null);
    }

    public static FirebaseTextMessage createForRemoteUser(String text, long timestampMillis, String userId) {
        return new FirebaseTextMessage(text, userId);
    }
}
