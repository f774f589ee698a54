/*
 * Decides what to open when the user acts on a message notification: a quick-reply screen or the
 * full conversation. onHandleIntent needs five conversation extras, clears the text notification
 * and closes system dialogs. It then checks the logged-in user's quick-reply entitlement and the
 * stored quick-reply setting. If both allow it, QuickReplyActivity starts with the extras copied
 * over, unless that same conversation is already open. Otherwise a task stack with HomeActivity
 * under ConversationActivity is launched.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.QuickReplyActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

public class BackgroundQuickReplyService extends IntentService {

    /**
     * Static tag, also used as the worker thread name by the no-argument constructor.
     */
    private static String TAG = "BackgroundQuickReplyService";

    /**
     * The name argument is ignored.
     */
    public BackgroundQuickReplyService(String name) {
        super("BackgroundQuickReplyService");

    }

    public BackgroundQuickReplyService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, " onHandleIntent Intent: " + intent);
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
        Intent askBeforeLaunch;
        User user = null;
        // An intent missing any of the five extras is ignored entirely, and the notification is
        // not even cleared.
        if (gartaBexAPI != null && intent != null
                && intent.hasExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY)
                && intent.hasExtra(NotificationHandler.PERSONA_INTENT_KEY)
                && intent.hasExtra(NotificationHandler.CONVERSATION_TITLE_INTENT_KEY)
                && intent.hasExtra(NotificationHandler.CONVERSATION_MESSAGE_TEXT_INTENT_KEY)
                && intent.hasExtra(NotificationHandler.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY)) {

            gartaBexAPI.getNotificationHandler().clearTextNotification();
            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the screen launched
            // below is in view.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // The user stays null when the user service is missing or nobody is logged in. That
            // sends the flow to the conversation-opening branch below.
            if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
                user = gartaBexAPI.getUserService().getLoggedInUser();
            }

            if (user != null && EntitlementUtil.hasQuickReply(user) && gartaBexAPI.getStorage().enableQuickReply()) {
                Logger.debug(TAG, "ConversationActivity.isActive: " + ConversationActivity.isActive
                        + ", ConversationActivity.conversationId: " + ConversationActivity.conversationId);
                // check for whether active conversation is for which event is coming to showing quick reply.
                if (!ConversationActivity.isActive || (ConversationActivity.isActive && !intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY).equalsIgnoreCase(ConversationActivity.conversationId))) {
                    Logger.debug(TAG, "Starting Quick Reply Activity");
                    askBeforeLaunch = new Intent(this, QuickReplyActivity.class);
                    // The persona is passed on as the Serializable it arrived as. The timestamp
                    // falls back to 0 if the extra is not a long.
                    Persona persona = (Persona) intent.getSerializableExtra(NotificationHandler.PERSONA_INTENT_KEY);
                    askBeforeLaunch.putExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY, intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY));
                    askBeforeLaunch.putExtra(NotificationHandler.PERSONA_INTENT_KEY, persona);
                    askBeforeLaunch.putExtra(NotificationHandler.CONVERSATION_TITLE_INTENT_KEY, intent.getStringExtra(NotificationHandler.CONVERSATION_TITLE_INTENT_KEY));
                    askBeforeLaunch.putExtra(NotificationHandler.CONVERSATION_MESSAGE_TEXT_INTENT_KEY, intent.getStringExtra(NotificationHandler.CONVERSATION_MESSAGE_TEXT_INTENT_KEY));
                    askBeforeLaunch.putExtra(NotificationHandler.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, intent.getLongExtra(NotificationHandler.CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, 0));
                    // When the app is active, the quick reply starts in a new task without wiping
                    // anything. Otherwise CLEAR_TASK also clears any existing task for that
                    // activity before it starts.
                    if (BaseActivity.QUICK_REPLY_IS_APP_ACTIVE) {
                        askBeforeLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        askBeforeLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(askBeforeLaunch);
                }
            } else {
                // Reached when there is no logged-in user, when the quick-reply entitlement is
                // missing, or when quick reply is switched off in storage.
                Logger.debug(TAG, "User does not own quick reply feature/switched off the QuickReply Feature, Starting Conversation Activity");
                // HomeActivity is placed under the conversation, so back from it returns home
                // instead of leaving the app straight away.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // add HomeActivity with its parent stack
                stackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));
                Intent conversationActivityIntent = new Intent(this, ConversationActivity.class);
                // CLEAR_TOP reuses a ConversationActivity already in the task, closing the
                // activities above it, rather than stacking a second copy.
                conversationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                conversationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                conversationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The conversation id goes under a literal key rather than a NotificationHandler
                // constant.
                conversationActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID",
                        intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY));
                Logger.debug(
                        TAG,
                        "Builder for conversation: "
                                + intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY));
                stackBuilder.addNextIntent(conversationActivityIntent);
                // Launches HomeActivity and then the conversation as a single back stack.
                stackBuilder.startActivities();
            }
        }
    }
}
