package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.services.BackgroundMessagingService;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Builds and clears the app's system notifications. Each kind uses a fixed id (delivery failure
 * 9001, miscellaneous 1337, missed calls 1338, voicemail 1340, calling 7331, messages 9331), so
 * posting again replaces the shown one instead of stacking.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG;
    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION;
    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";
    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";
    private static List<String> autoNotification;
    /**
     * Static, so the counts are shared by every instance; the clear methods reset them to 0.
     */
    public static int numMessages = 0;
    public static int numMissedCalls = 0;

    /**
     * Both tables are emptied whenever their notification is cleared, so they only hold entries
     * for notifications still on screen.
     */
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();

    Hashtable<String, String> notifMissedCalls = new Hashtable<String, String>();

    private class MiscelanousNotifications {

        private String message;

        private String conversationId;

        private MiscelanousNotifications(String message, String conversationId) {
            this.message = message;
            this.conversationId = conversationId;
        }

        public String getMessage() {
            return message;
        }

        public String getConversationId() {
            return conversationId;
        }

    }

    /**
     * Id for notification that is not defined
     */
    private int unknownNotification = -1;

    /**
     * Stays false unless set elsewhere; while true, no delivery failure notification is posted.
     */
    private boolean isForegrounded = false;

    private Random random;

    /**
     * Lines for the shared 1337 inbox notification, oldest first. It is replaced with an empty
     * list only when that notification is cleared.
     */
    private List<MiscelanousNotifications> miscellanousNotificationsList;

    private NotificationManager manager;

    private StorageWrapper storageWrapper;

    private HashMap<String, Integer> notificationsMapping;

    private Context context;

    /**
     * The message must be a MultiMediaMessage with a non-null mime type, or the cast or equals
     * call throws. A GIF mime type wins over any asset type, so a GIF sticker still reads as a
     * GIF.
     */
    private String getMultiMediaMessageSubtitle(Message message) {
        String messageContent;
        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
        if (multiMediaMessage.getMimeType().equals("image/gif")) {
            messageContent = context.getResources().getString(R.string.notification_gif_received);
        } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
            messageContent = context.getString(R.string.notification_sticker_received);
        } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
            messageContent = context.getString(R.string.notification_cutout_received);
        } else {
            messageContent = context.getResources().getString(R.string.notification_image_received);
        }
        return messageContent;
    }

    @Override
    public void createDeliveryFailureNotification(List<Message> failedMessages) {
        // Nothing is posted while notifications are off or the app is in the foreground.
        if (!storageWrapper.enableNotifications() || isForegrounded) {
            return;
        }

        if (failedMessages == null) {
            return;
        }

        String contentText = null;
        Set<String> conversationIdsSet = new HashSet<String>();
        ArrayList<String> messageIds = new ArrayList<String>();
        int numFailedMessages = 0;

        // Messages without a conversation id are skipped entirely: they are not counted, not
        // resent or deleted, and not used for the text.
        for (Message message : failedMessages) {
            if (!Util.isEmpty(message.getConversationId())) {
                conversationIdsSet.add(message.getConversationId());
                messageIds.add(message.getId());
                ++numFailedMessages;

                // The first non-empty text among the counted messages is kept, but it is only
                // shown when exactly one message failed.
                if (Util.isEmpty(contentText) && message.getContent() != null 
                    && !Util.isEmpty(message.getContent().getText())) {
                    contentText = message.getContent().getText();
                }
            }
        }

        // Covers an empty list or a list where every message lacks a conversation id.
        if (numFailedMessages <= 0 || conversationIdsSet.size() <= 0) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.notification_n);
        notificationBuilder.setChannelId("messages_channel_id");
        notificationBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        //add pending intent for delete
        Intent deleteIntent = new Intent(context, BackgroundMessagingService.class);
        // Delete and resend share request code 0 and the same service. Only their actions differ,
        // which keeps them two separate PendingIntents. FLAG_UPDATE_CURRENT makes each carry the
        // latest message ids.
        deleteIntent.setAction("com.android.gartabex.DELETE");
        deleteIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        PendingIntent deletePendingIntent =
                PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //add pending intent for resend
        Intent resendIntent = new Intent(context, BackgroundMessagingService.class);
        resendIntent.setAction("com.android.gartabex.RESEND");
        resendIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        PendingIntent resendPendingIntent =
                PendingIntent.getService(context, 0, resendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.notification_reply, context.getString(R.string.btn_resend), resendPendingIntent);
        notificationBuilder.addAction(R.drawable.ic_delete_white, context.getString(R.string.btn_delete), deletePendingIntent);

        String conversationId = null;
        // A single failure or a single conversation opens that conversation. Several conversations
        // leave conversationId null and open home. Example: 3 messages over 2 conversations give
        // the multiple-conversations text with 3 and 2.
        if (numFailedMessages == 1) {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_message));
            if (!Util.isEmpty(contentText)) {
                notificationBuilder.setContentText(contentText);
            }
            conversationId = conversationIdsSet.iterator().next();

        } else if (conversationIdsSet.size() == 1) {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_conversation));
            notificationBuilder.setContentText(context.getString(R.string.delivery_failed_one_conversation_text, numFailedMessages));
            conversationId = conversationIdsSet.iterator().next();

        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_multiple_conversations));
            notificationBuilder.setContentText(context.getString(R.string.delivery_failed_multiple_conversations_text,
                    numFailedMessages, conversationIdsSet.size()));
        }

        TaskStackBuilder stack = null;
        if (!Util.isEmpty(conversationId)) {
            stack = TaskStackBuilder.create(context);
            // Back from the conversation returns to HomeActivity, not out of the app.
            stack.addParentStack(HomeActivity.class);
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
            stack.addNextIntent(intent);

        } else {
            stack = TaskStackBuilder.create(context);
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stack.addNextIntent(intent);
        }
        // Request code and notification id are both 9001, so a newer failure replaces the earlier
        // notification, and clearDeliveryFailureNotification cancels it.
        PendingIntent pending = stack.getPendingIntent(9001,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pending);

        manager.notify(9001, notificationBuilder.build());
    }

    @Override
    public void clearDeliveryFailureNotification() {
        manager.cancel(9001);
    }

    @Override
    public void clearAllNotifications() {
        // Clear all previous notification
        for (Map.Entry<String, Integer> entry : getNotificationsMapping().entrySet()) {
            // Cancels every id recorded in the mapping before the mapping is dropped.
            manager.cancel(Integer.parseInt(String.valueOf(entry.getValue())));

        }
        // The empty mapping is saved too, so the stored copy stops listing notifications that were
        // just cancelled.
        this.notificationsMapping = new HashMap<String, Integer>();
        storageWrapper.savePushNotificationsMapping(notificationsMapping);

        // clear all
        this.clearMissedNotifications(); // Missed calls
        this.clearUnknownNotifications(); // Miscellaneous
        this.clearVoiceMailNotification(); // Voicemail
        this.clearCallingNotification(); // Calls
        removeEarningNotification();

        //reset message count
        this.numMessages = 0;

        // reset missed calls
        this.numMissedCalls = 0;

        // Remove previous values
        this.notifMessage.clear();

        // Clear missed calls
        this.notifMissedCalls.clear();

        // autoNotification is static, so this clears it for every instance.
        this.autoNotification.clear();
    }

    @Override
    public void clearTextNotification() {
        // Clear previous notification
        this.numMessages = 0;

        this.clearPreviousConversation();

        // Remove previous values
        this.notifMessage.clear();
        manager.cancel(9331); // Message received

        this.autoNotification.clear();
    }

    @Override
    public void clearUnknownNotifications() {
        // -1 means nothing from createSimpleNotification or createJoinNotification is showing, so
        // there is nothing to cancel.
        if (unknownNotification != -1) { // Check if it is set
            manager.cancel(unknownNotification);
            unknownNotification = -1;
            // The next simple or join notification starts a new inbox instead of adding to lines
            // already dismissed.
            miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        }
    }

    @Override
    public void clearMissedNotifications() {
        manager.cancel(1338);
        this.numMissedCalls = 0;

        this.notifMissedCalls.clear();
    }

    @Override
    public void clearVoiceMailNotification() {
        manager.cancel(1340);
    }

    @Override
    public void clearCallingNotification() {
        manager.cancel(7331);
    }

    @Override
    public void createSimpleNotification(String message) {

        // An empty or null message is replaced by the generic receive text. The same fallback is
        // used for the list line, content text and ticker.
        this.miscellanousNotificationsList.add(new MiscelanousNotifications(TextUtils.isEmpty(message) ?
                        this.context.getResources().getString(R.string.receive_notification)
                        : message
                , "")
        );

        // creates a new notification builder object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setAutoCancel(true);

        // sets the icon of the notification
        builder.setSmallIcon(R.drawable.notification_n);

        // creates the "Title"
        builder.setContentText(TextUtils.isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);
        builder.setContentTitle(this.context.getResources().getString(R.string.app_name));

        // Set lights
        builder.setLights(ContextCompat.getColor(this.context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(this.context, R.color.notification_accent_color));
        // Heads-up extras apply only on Lollipop and later, and only when the user enabled them.
        // Priority stays default here, while delivery failures use high.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // Show description on first notification
        builder.setTicker(TextUtils
                .isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);

        // Make styles
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Add title and call to action
        inboxStyle
                .setBigContentTitle(this.context.getResources().getString(R.string.filter_gartabex));
        // Conversations with messages waiting
        inboxStyle
                .setSummaryText(this.context.getResources().getString(R.string.receive_notifications));
        // Add the lists
        int numNotifications = 0;
        // The count goes up before the check, so at most 4 lines are added. Example: 4 entries
        // give 4 lines and no "..."; 6 entries give the 4 oldest lines plus "...".
        for (MiscelanousNotifications not : this.miscellanousNotificationsList) { // Add message
            numNotifications++;
            if (numNotifications == 5) { // Only add 4 messages
                break;
            }
            inboxStyle.addLine(not.getMessage());
        }
        if (numNotifications == 5) {
            inboxStyle.addLine("..."); // Add additional text if necessary
        }

        // Add style
        builder.setStyle(inboxStyle);

        // Create intent to launch main activity (home) when user click on notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);

        // Create the intent
        Intent resultIntent = new Intent(this.context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);

        // Adds the back stack
        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // sets the activity that is opened when you select the notification
        this.unknownNotification = 1337;
        // ONE_SHOT plus UPDATE_CURRENT on a fixed request code: the latest post overwrites the
        // extras, and a tap can fire it only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(this.unknownNotification,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        //add pending intent for delete
        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        if (deleteIntent != null) {
            Logger.debug(TAG, "createSimpleNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }

        // builds the notification
        Notification notif = builder.build();

        manager.notify(this.unknownNotification, notif);
    }

    @Override
    public void createJoinNotification(String message, String conversationId) {
        this.miscellanousNotificationsList.add(new MiscelanousNotifications(TextUtils.isEmpty(message) ?
                        this.context.getResources().getString(R.string.receive_notification)
                        : message
                , conversationId)
        );

        // creates a new notification builder object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setAutoCancel(true);

        // sets the icon of the notification
        builder.setSmallIcon(R.drawable.notification_n);

        // creates the "Title"
        builder.setContentText(TextUtils.isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);
        builder.setContentTitle(this.context.getResources().getString(R.string.app_name));

        // Set lights
        builder.setLights(ContextCompat.getColor(this.context, R.color.notification_accent_color), 1500, 1500);

        // Same heads-up rule as createSimpleNotification, but without setColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // "social" is the value of the platform's Notification.CATEGORY_SOCIAL.
            final String JOIN_NOTIFICATION_CATEGORY_KEY = "social";
            builder.setCategory(JOIN_NOTIFICATION_CATEGORY_KEY);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // Displayed when locked
        }

        // Show description on first notification
        builder.setTicker(TextUtils
                .isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);

        // Make styles
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Add title and call to action
        inboxStyle
                .setBigContentTitle(this.context.getResources().getString(R.string.filter_gartabex));
        // Conversations with messages waiting
        inboxStyle
                .setSummaryText(this.context.getResources().getString(R.string.receive_notifications));
        // Add the lists
        int numNotifications = 0;
        for (MiscelanousNotifications not : this.miscellanousNotificationsList) { // Add message
            numNotifications++;
            if (numNotifications == 5) { // Only add 4 messages
                break;
            }
            inboxStyle.addLine(not.getMessage());
        }
        if (numNotifications == 5) {
            inboxStyle.addLine("..."); // Add additional text if necessary
        }

        // Add style
        builder.setStyle(inboxStyle);

        // Create intent to launch main activity (home) when user click on notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);

        // Create the intent
        Intent resultIntent = new Intent(this.context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);

        // Adds the back stack
        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // sets the activity that is opened when you select the notification
        this.unknownNotification = 1337;
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(this.unknownNotification,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // mark as read for join notification //
        if (numNotifications == 1 && conversationId != null && !TextUtils.isEmpty(conversationId)) {
            Intent markAsReadIntent = new Intent(this.context, BackgroundNotificationService.class);
            markAsReadIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
            // Carries the notification id along with the conversation id, so the service can act
            // on the notification it came from.
            markAsReadIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, unknownNotification);
            markAsReadIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            // A random request code keeps this PendingIntent from being matched and overwritten by
            // another mark-as-read intent for a different conversation.
            PendingIntent markAsReadPendingIntent =
                    PendingIntent.getService(this.context, random.nextInt(), markAsReadIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(
                    R.drawable.ic_mark_read,
                    this.context.getString(R.string.mark_as_read_text),
                    markAsReadPendingIntent);
        }

        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        if (deleteIntent != null) {
            Logger.debug(TAG, "createJoinNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }

        // builds the notification
        Notification notif = builder.build();

        manager.notify(this.unknownNotification, notif);

    }


}
