/*
 * Callback telling that a pushed conversation's messages were reloaded, handing back the caller's
 * cookie.
 */
package com.gartabex.messaging;

public interface MessageServicePushNotificationListener {

    void onConversationRefreshed(String conversationId, Object cookie);
}
