package com.gartabex.android.media;

import android.app.Activity;

import com.gartabex.android.AppRun;


/** The step the media tests share: a chat to a friend, opened as a user opens it. */
final class MediaRun {
    private MediaRun() {
    }

    /**
     * A friend has signed up; the new user (by e-mail) opens Compose from Home (the Messages tab's floating button,
     * then New message), allows the contacts it asks for and picks the friend, found by e-mail on the search screen, as the recipient.
     */
    static Activity composeToNewFriend(String email) {
        String friend = "friend" + System.nanoTime() + "@example.com";
        AppRun.backend().addUser(friend, "secret123"); // signed up on another phone
        AppRun.registerAndLogIn(email, "secret123");
        Activity compose = AppRun.openCompose();
        AppRun.allow(compose); // Compose asks for the contacts
        AppRun.pickRecipient(compose, friend);
        return compose;
    }
}
