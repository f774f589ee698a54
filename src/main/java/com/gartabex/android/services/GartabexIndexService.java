/*
 * Walks every conversation stored for the logged-in user's current persona and passes each stored
 * message, together with its conversation and the user, to ConversationUtils.indexMessage. The
 * work runs on the IntentService worker thread and ignores the intent's contents. Nothing happens
 * unless the application is a GartaBexApplication and the user service reports a login.
 */
package com.gartabex.android.services;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;

public class GartabexIndexService extends IntentService {

    private final static String TAG = "GartabexIndexService";

    public GartabexIndexService() {
        // The tag also serves as the worker thread name that IntentService requires.
        super(TAG);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Application app = getApplication();
        if (app instanceof GartaBexApplication) {
            GartaBexApplication gartaBexApplication = (GartaBexApplication)app;
            if (gartaBexApplication != null) {
                GartaBexAPI gartaBexAPI = gartaBexApplication.getGartaBexAPI();
                // The login is checked first because the logged-in user's current persona decides
                // which conversations are read below.
                if (gartaBexAPI.getUserService().isLoggedIn()) {
                    Logger.debug(TAG, "user is logged in, lets start indexing.");
                    User loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();
                    ArrayList<Conversation> conversations = gartaBexAPI.getDatabaseWrapper().getConversations(loggedInUser.getCurrentPersona(),
                            gartaBexAPI.getContactsService());

                    if (conversations != null) {
                        for (Conversation conversation : conversations) {
                            String conversationId = null;
                            // A conversation whose id can't be read is logged and skipped so that
                            // one bad record doesn't abort the whole pass; the emptiness check
                            // below also skips null or empty ids.
                            try {
                                conversationId = conversation.getId();
                            } catch (RuntimeException e) {
                                Logger.error(TAG, e);
                            }
                            if (!TextUtils.isEmpty(conversationId)) {
                                // Messages are fetched per conversation so that each one can be
                                // indexed alongside the conversation it belongs to; the trailing
                                // false goes to the database wrapper unchanged.
                                ArrayList<Message> messages = gartaBexAPI.getDatabaseWrapper().getMessages(conversationId, loggedInUser, gartaBexAPI.getContactsService(), false);
                                if (messages != null && messages.size() > 0) {
                                    for (Message message : messages) {
                                        // Null entries are skipped, and a null or empty message
                                        // list indexes nothing for that conversation.
                                        if (message != null) {
                                            Logger.debug(TAG, "indexing message with text " + message.getContent());
                                            ConversationUtils.indexMessage(message, conversation, loggedInUser);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Logger.debug(TAG, "user is not logged in, no indexing");
                }
            }
        }
    }
}
