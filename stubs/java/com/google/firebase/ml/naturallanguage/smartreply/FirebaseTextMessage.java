// Stand-in for ML Kit's smart reply conversation message.
package com.google.firebase.ml.naturallanguage.smartreply;

public class FirebaseTextMessage {
    final String text;
    final long timestampMillis;
    final String userId;

    private FirebaseTextMessage(String text, long timestampMillis, String userId) {
        this.text = text;
        this.timestampMillis = timestampMillis;
        this.userId = userId;
    }

    public static FirebaseTextMessage createForLocalUser(String text, long timestampMillis) {
        return new FirebaseTextMessage(text, timestampMillis, null);
    }

    public static FirebaseTextMessage createForRemoteUser(String text, long timestampMillis, String userId) {
        return new FirebaseTextMessage(text, timestampMillis, userId);
    }
}
