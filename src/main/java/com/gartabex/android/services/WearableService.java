/*
 * Sends a reply dictated on an Android Wear device into an existing conversation. The spoken text
 * comes from the RemoteInput results under EXTRA_VOICE_REPLY, and the conversation is looked up by
 * the id in the CONVERSATION_ID extra. A non-empty reply is sent as a one-on-one or group message,
 * after which the conversation is marked read. The text notification is cleared at the end, except
 * when an id is supplied but is empty or matches no conversation.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;

public class WearableService extends IntentService {

    private String TAG = WearableService.class.getSimpleName();

    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * Intent extra key that holds the id of the conversation the reply belongs to.
     */
    public static String CONVERSATION_ID = "extra_conversation_id";

    public WearableService() {
        super("WearableService");
        Logger.debug(TAG, " WearableService ");
    }

    public WearableService(String name) {
        super("WearableService");
        Logger.debug(TAG, " WearableService ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "intent.hasExtra(EXTRA_VOICE_REPLY): " + intent.hasExtra(EXTRA_VOICE_REPLY));

        // Without a voice reply there is nothing to send, and the notification is left in place.
        if (!intent.hasExtra(EXTRA_VOICE_REPLY)) {
            return;
        }

        // The application context is cast without a check, so this service requires the app to run
        // as GartaBexApplication.
        GartaBexAPI api = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
        Bundle remoteInputs = RemoteInput.getResultsFromIntent(intent);
        // Starts empty, so a missing RemoteInput bundle ends with no message being sent.
        String message = "";

        if (intent.hasExtra(EXTRA_VOICE_REPLY)) {
            Logger.debug(TAG, "Sending voice reply from android wear.");
            if (remoteInputs != null) {
                message = remoteInputs.getCharSequence(EXTRA_VOICE_REPLY).toString();
            }
        }
        Logger.debug(TAG, "message to send : " + message);
        if (intent.hasExtra(CONVERSATION_ID)) {
                String conversationIdValue = intent.getStringExtra(CONVERSATION_ID);
                Logger.debug(TAG, "Received conversation ID: " + conversationIdValue);

                if (TextUtils.isEmpty(conversationIdValue)) {
                    return;
                }

                Conversation conversation = api.getMessageService().findConversationById(conversationIdValue);

                if (conversation == null) {
                    Logger.debug(TAG, "Conversation is null.");
                    return;
                }


                // An empty transcription sends nothing and leaves the conversation unread.
                if (!TextUtils.isEmpty(message)) {
                    if (conversation != null) {
                        // 1: one-on-one conversation, 2: group conversation
                        if (conversation.getType() == 1) {
                            api.getMessageService().sendMessage(conversation, message);
                        } else if (conversation.getType() == 2) {
                            api.getMessageService().sendGroupMessage(conversation, message);
                        }
                        // Runs for any conversation type, so a type other than 1 or 2 is marked
                        // read even though nothing was sent.
                        markConversationAsRead(api, conversation, conversationIdValue);
                    }

                }


        }
        // This is also reached when no conversation id extra is present, so the notification is
        // cleared even though nothing was sent.
        api.getNotificationHandler().clearTextNotification();
    }

    /**
     * Wraps the single conversation in a list because the message service marks conversations read
     * in bulk; the logged-in user's current persona is passed as the owner.
     */
    private void markConversationAsRead(GartaBexAPI api, Conversation conversation, String conversationIdValue) {
        if (conversation != null) {
            ArrayList<Conversation> conversations = new ArrayList<Conversation>();
            conversations.add(conversation);
            Logger.debug(TAG, "Marking conversation with conversation id:" + conversationIdValue + " as read. Conversation: " + conversation);
            if (api != null) {
                api.getMessageService().markConversationsRead(conversations, api.getUserService().getLoggedInUser().getCurrentPersona(), true);
            }
        }

    }
}
