/*
 * Hands a finished group-conversation refresh back to the push service. The callback can arrive
 * off the main thread, so the work is posted to the main thread. There it looks up the refreshed
 * conversation and lets the service build the group notification for the original push. It then
 * removes that push from the service's queue, which starts the next queued push.
 */
package com.gartabex.android.services;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.gartabex.data.Conversation;
import com.gartabex.messaging.MessageServicePushNotificationListener;
import com.gartabex.util.Logger;

class ConversationRefreshListener implements MessageServicePushNotificationListener {

    final GartabexFirebaseMessagingService service;

    ConversationRefreshListener(GartabexFirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void onConversationRefreshed(String conversationID, Object messageContent) {
        GartabexFirebaseMessagingService.mainHandler.post(() -> {
            Logger.debug(GartabexFirebaseMessagingService.TAG, "onConversationRefreshed() -> unhandled messages size:" + service.unhandledMessages.size() + " , conversationID: " + conversationID + ", messageContent: " + messageContent);
            // Refreshes with no conversation ID, or whose payload is not a RemoteMessage, are only
            // logged and leave the queue as it is.
            if (!TextUtils.isEmpty(conversationID) && messageContent instanceof RemoteMessage) {
                // This group message is built before the push is marked handled, so the next
                // queued push is dispatched only after it.
                Conversation conversation = service.gartabexAPI.getMessageService().findConversationById(conversationID);

                service.handleMessageWithMultiRecipient(conversationID, conversation, (RemoteMessage) messageContent);
                service.markMessageHandledAndContinue((RemoteMessage) messageContent);
            }
        });
    }

}
