/*
 * Deletes or resends a batch of messages named by id, with the intent's action choosing which.
 * onHandleIntent runs on the IntentService worker thread and looks up each id through the message
 * service. It then finds the message's conversation and either deletes the message from it or
 * resends it. After the batch it clears the delivery-failure notification.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.npi.GartaBexAPI;

import java.util.ArrayList;

public class BackgroundMessagingService extends IntentService{
    public static final String DELETE                   = "com.android.gartabex.DELETE";
    public static final String RESEND                   = "com.android.gartabex.RESEND";
    public static final String EXTRA_LIST_MESSAGE_ID = "com.android.gartabex.EXTRA_LIST_MESSAGE_ID";

    /**
     * The name argument is ignored, so both constructors give the worker thread the same fixed
     * name.
     */
    public BackgroundMessagingService(String name) {
        super("BackgroundMessagingService");
    }

    public BackgroundMessagingService() {
        super("BackgroundMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();

        // An intent without the list extra does nothing at all, and the delivery-failure
        // notification is not cleared either.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_LIST_MESSAGE_ID)) {
            Object extra = intent.getExtras().getSerializable(EXTRA_LIST_MESSAGE_ID);
            // The instanceof test guards the unchecked cast below, so a value that is not a list
            // is skipped silently; the elements are taken to be Strings.
            if (extra instanceof ArrayList) {
                ArrayList<String> messageIds = (ArrayList<String>) intent.getExtras().getSerializable(EXTRA_LIST_MESSAGE_ID);
                if (messageIds != null) {
                    for (String messageId : messageIds) {
                        Message messageToDelete = gartaBexAPI.getMessageService().getMessageById(messageId);
                        // An id that no longer resolves to a message, or whose conversation is
                        // gone, is skipped and the loop goes on with the next id.
                        if (messageToDelete != null) {
                            Conversation conversation = gartaBexAPI.getMessageService().findConversationById(messageToDelete.getConversationId());
                            if (conversation != null) {
                                // Only DELETE deletes; every other action, RESEND included,
                                // resends.
                                if (intent.getAction().equalsIgnoreCase(DELETE)) {
                                    gartaBexAPI.getMessageService().deleteMessageFromConversation(conversation, messageToDelete);
                                } else {
                                    gartaBexAPI.getMessageService().resendMessage(conversation, messageToDelete);
                                }
                            }
                        }
                    }
                }
                // Runs once per batch whenever the extra is a list, even if none of its ids
                // resolved.
                gartaBexAPI.getNotificationHandler().clearDeliveryFailureNotification();
            }
        }
    }
}
