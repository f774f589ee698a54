/*
 * Handles taps and swipes on notifications, keyed by the notification id carried in the intent. A
 * mark-as-read action marks the conversation read and clears the text or missed-call notification.
 * A cancelled action clears the notification handler's state for whichever notification was
 * dismissed. The API object comes from the application, and nothing happens if it or the intent is
 * missing.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;

public class BackgroundNotificationService extends IntentService {

    /**
     * Instance field rather than static, used only as the log tag.
     */
    private String TAG = BackgroundNotificationService.class.getSimpleName();

    public BackgroundNotificationService() {
        super("BackgroundNotificationService");
        Logger.debug(TAG, "BackgroundNotificationService");
    }

    /**
     * The name argument is ignored, as in the no-argument constructor.
     */
    public BackgroundNotificationService(String name) {
        super("BackgroundNotificationService");
        Logger.debug(TAG, "BackgroundNotificationService");
    }

    /**
     * Only delegates to IntentService, which queues the intent for onHandleIntent on its worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, " onHandleIntent Intent: "+intent);

        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();

        if (gartaBexAPI != null && intent != null) {
            String action = intent.getAction();
            // 0 is the default when the extra is absent, and the check below treats it as no
            // notification, so such intents are dropped.
            int notificationId = intent.getIntExtra(NotificationHandler.NOTIFICATION_ID_INTENT_KEY, 0);
            String conversationId = intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY);

            // An empty action is dropped too, so each path below needs both an action and a
            // non-zero id. Actions are compared ignoring case.
            if (!TextUtils.isEmpty(action) && notificationId != 0) {
                Logger.debug(TAG, "onHandleIntent received action: " + action);

                if (action.equalsIgnoreCase(NotificationHandler.NOTIFICATION_MARK_AS_READ_INTENT_ACTION)) {
                    // Without a conversation id, mark-as-read does nothing. This holds even for
                    // MISSED_CALL, whose branch uses the id only for logging.
                    if (!TextUtils.isEmpty(conversationId)) {
                        // MESSAGE_NOTIFICATION and 1337 are message notifications, MISSED_CALL is the missed call notification
                        switch (notificationId) {
                            case NotificationHandler.MESSAGE_NOTIFICATION:
                            case 1337:
                                // If the lookup misses, nothing is marked read, but the text
                                // notification is still cleared below.
                                Conversation conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
                                if (conversation != null) {
                                    ArrayList<Conversation> conversationList = new ArrayList<>();
                                    conversationList.add(conversation);
                                    Logger.debug(TAG, "Marking conversation with conversation id:" + conversationId
                                            + " as read. Conversation: " + conversation);
                                    // The conversation is wrapped in a one-element list for
                                    // markConversationsRead, with the current persona taken from
                                    // the logged-in user.
                                    gartaBexAPI.getMessageService().markConversationsRead(conversationList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
                                }
                                gartaBexAPI.getNotificationHandler().clearTextNotification();
                                break;
                            // No conversation is looked up here; only the missed-call notification
                            // state is cleared.
                            case NotificationHandler.MISSED_CALL:
                                Logger.debug(TAG, "Marking missed call with conversation id:" + conversationId + " as read.");
                                gartaBexAPI.getNotificationHandler().clearMissedNotifications();
                                break;
                        }
                    }
                } else if (action.equalsIgnoreCase(NotificationHandler.NOTIFICATION_CANCELLED_INTENT_ACTION)) {
                    // Each id clears only its own state, and no conversation id is needed here.
                    // Unlike the mark-as-read path, MESSAGE_NOTIFICATION and 1337 are handled differently. Any
                    // other id clears nothing.
                    if (notificationId == NotificationHandler.MESSAGE_NOTIFICATION) {
                        Logger.debug(TAG, "Clearing 'numMessages' in notification handler.");
                        gartaBexAPI.getNotificationHandler().clearTextNotification();
                        // A dismissed message notification also calls clearPreviousConversation,
                        // which the mark-as-read path above does not.
                        gartaBexAPI.getNotificationHandler().clearPreviousConversation();
                    } else if (notificationId == NotificationHandler.MISSED_CALL) {
                        Logger.debug(TAG, "Clearing 'numMissedCalls' in notification handler.");
                        gartaBexAPI.getNotificationHandler().clearMissedNotifications();
                    } else if (notificationId == 1337) {
                        Logger.debug(TAG, "Clearing 'unknownNotification' in notification handler.");
                        gartaBexAPI.getNotificationHandler().clearUnknownNotifications();
                    }
                }
            }
        }
    }
}
