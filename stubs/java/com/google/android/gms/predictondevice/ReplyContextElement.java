// Stand-in for predict-on-device's conversation entry: one message's text and author
// (a null user id is the local user).
package com.google.android.gms.predictondevice;

public class ReplyContextElement {
    private final String text;
    private final String userId;

    public ReplyContextElement(String text, String userId) {
        this.text = text;
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLocalUser() {
        return userId == null;
    }
}
