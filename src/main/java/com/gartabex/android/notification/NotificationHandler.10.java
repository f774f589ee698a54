package com.gartabex.android.notification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.services.BackgroundCallingService;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.android.services.BackgroundQuickReplyService;
import com.gartabex.android.services.DirectReplyService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import java.util.Hashtable;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Builds and posts message and call notifications. previousConversationId, wearableExtender and
 * staticCallNotificationBuilder persist between calls, so each notification depends on the ones
 * before it.
 */
public class NotificationHandler implements NotificationHandlerWrapper,
        NotificationListener {

    public static final String TAG;

    /**
     * Needed to keep track of the previous conversation id, and display the
     * proper action to the user or not.
     */
    private String previousConversationId = "";
    private StorageWrapper storageWrapper;
    private Context context;
    private NotificationManager manager;
    public static int numMessages;
    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";
    public static String PERSONA_INTENT_KEY;
    public static String CONVERSATION_TITLE_INTENT_KEY;
    public static String CONVERSATION_MESSAGE_TEXT_INTENT_KEY;
    public static String CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY;
    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";
    public static String NOTIFICATION_CANCELLED_INTENT_ACTION;
    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION;
    private NotificationCompat.WearableExtender wearableExtender;
    private RemoteInput remoteInput;
    private Random random;
    /**
     * Its size decides whether showNotification builds a summary notification or a
     * single-conversation one.
     */
    Hashtable<String, String> notifMessage = new Hashtable<>();
    private NotificationCompat.CarExtender carExtender;
    /**
     * When true, an incoming call opens InCallActivity instead of posting a notification.
     */
    private boolean isForegrounded = false;
    private NotificationCompat.Builder staticCallNotificationBuilder;

    /**
     * Adds tap, reply, voice-reply, mark-as-read and dismissal intents to the caller's builder,
     * posts it under notificationId, then plays sound and optionally wakes the screen. The
     * single-conversation path reads message content, so message must be non-null there.
     */
    public void showNotification(Persona persona,  NotificationCompat.Builder builder, int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "showNotification()");
        // With more than one entry in notifMessage, the notification acts as a summary. Tapping it
        // opens HomeActivity with NAVIGATE 1, and no per-conversation actions are added.
        if (notifMessage.size() > 1) {

            Intent notificationIntent = new Intent(context, HomeActivity.class);
            notificationIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent intent = PendingIntent.getActivity(context,
                    2000, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);
        } else {

            // wearableExtender is a field reused across calls. Clearing it first keeps one
            // voice-reply action per notification; without this, actions from earlier
            // notifications would pile up.
            wearableExtender.clearActions();

            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra("extra_voice_reply", "extra_voice_reply");
            // Every voice-reply intent uses request code 0, so each call updates the extras of the
            // same PendingIntent. Only the most recent conversation id reaches WearableService.
            PendingIntent voiceIntent = PendingIntent.getService(context, 0,
                    wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_dialog_mic_wear, context.getString(R.string.wear_voice_reply), voiceIntent).addRemoteInput(remoteInput).build();
            builder.extend(wearableExtender.addAction(action));


            if (storageWrapper.enableVibrateOnNewMessage()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            String conversationTitle = "";
            if (conversation != null) {
                if (conversation.getType() == 1) {
                    conversationTitle = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                } else if (conversation.getType() == 2) {
                    conversationTitle = conversation.getTopic();
                }
            }

            Intent quickReplyServiceIntent = new Intent(context, BackgroundQuickReplyService.class);
            quickReplyServiceIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            quickReplyServiceIntent.putExtra(PERSONA_INTENT_KEY, persona);
            quickReplyServiceIntent.putExtra(CONVERSATION_TITLE_INTENT_KEY, conversationTitle);
            quickReplyServiceIntent.putExtra(CONVERSATION_MESSAGE_TEXT_INTENT_KEY, message.getContent().getText());
            quickReplyServiceIntent.putExtra(CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, message.getTimestamp());
            // Casting the current time in milliseconds to int keeps its low 32 bits, giving each
            // call its own request code. Earlier reply intents are therefore not overwritten,
            // unless two calls land in the same millisecond.
            PendingIntent replyIntent = PendingIntent
                    .getService(context, (int) System.currentTimeMillis(), quickReplyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);

            User loggedInUser = null;
            GartaBexAPI api = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();

            if (api != null && api.getUserService().isLoggedIn()) {
                loggedInUser = api.getUserService().getLoggedInUser();
            }

            // Below API 24 there is no inline reply, so the action opens
            // BackgroundQuickReplyService. Only the label changes with the entitlement and the
            // quick-reply setting.
            if (android.os.Build.VERSION.SDK_INT < 24) {
                if (loggedInUser != null && EntitlementUtil.hasQuickReply(loggedInUser) && storageWrapper.enableQuickReply()) {
                    builder.addAction(R.drawable.notification_reply,
                            context.getString(R.string.notification_quick_reply),
                            replyIntent);
                } else {
                    builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), replyIntent);
                }
            } else {
                // On API 24 and later, quick reply uses a RemoteInput keyed "key_text_reply". The
                // same string is put as an extra on the DirectReplyService intent.
                if (EntitlementUtil.hasQuickReply(loggedInUser)) {

                    if (storageWrapper.enableQuickReply()) {
                        if (notificationId == 9331) {
                            builder.setPriority(Notification.PRIORITY_DEFAULT);
                        }

                        Intent intent = new Intent(context, DirectReplyService.class);
                        intent.putExtra(DirectReplyService.CONVERSATION_ID, conversationId);
                        intent.putExtra("key_text_reply", "key_text_reply");

                        // Request code 0 is shared by all direct-reply intents, so the latest
                        // conversation id replaces the extras of earlier ones.
                        PendingIntent pi = PendingIntent
                                .getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_ONE_SHOT);

                        builder.addAction(
                                new NotificationCompat.Action.Builder(R.drawable.notification_reply,
                                        context.getString(R.string.notification_quick_reply), pi)
                                        .addRemoteInput(
                                                new RemoteInput.Builder("key_text_reply")
                                                        .setLabel(context.getString(R.string.notification_quick_reply))
                                                        .build())
                                        .build());

                    } else {
                        builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), replyIntent);
                    }

                } else {
                    builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), replyIntent);
                }
            }

            // Mark as Read is offered only while every notification comes from the first
            // conversation seen. previousConversationId is written only inside this branch, so
            // once a different conversation arrives the action stops appearing. The conversation
            // must be non-null here, unlike the null-tolerant checks above.
            if (TextUtils.isEmpty(previousConversationId) || conversation.getId().equals(previousConversationId)) {
                previousConversationId = conversation.getId();
                Logger.debug(TAG, "numMessages: " + numMessages + ", lets show 'Mark as Read' ");

                Intent markAsReadServiceIntent = new Intent(context, BackgroundNotificationService.class);
                markAsReadServiceIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
                markAsReadServiceIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
                markAsReadServiceIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
                PendingIntent markAsReadIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), markAsReadServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT);

                builder.addAction(R.drawable.ic_mark_read, context
                        .getString(R.string.mark_as_read_text), markAsReadIntent);
            }

            builder.setAutoCancel(true);

            // HomeActivity is placed under the conversation screen, so Back from a tapped
            // notification lands there.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(HomeActivity.class);


            // This is the default when conversation is null or its type is neither 1 nor 2. In
            // that case no conversation id extra is set.
            Intent conversationNotificationIntent = new Intent(context, ConversationActivity.class);

            if (conversation != null) {
                if (conversation.getType() == 1) {
                    conversationNotificationIntent = new Intent(context, ConversationActivity.class);
                    conversationNotificationIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
                } else if (conversation.getType() == 2) {
                    conversationNotificationIntent = new Intent(context, GroupConversationActivity.class);
                    conversationNotificationIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
                }
            }

            conversationNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            conversationNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            conversationNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            Logger.debug(TAG, "Builder for conversation: " + conversationId);

            stackBuilder.addNextIntent(conversationNotificationIntent);
            // The request code is the notification id, so each notification id keeps its own
            // content intent and stack.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(pendingIntent);
        }

        PendingIntent deleteIntent = buildDeleteIntent(notificationId);

        if(deleteIntent != null) {
            Logger.debug(TAG,
                    "showNotification() Setting notification Delete pending Intent: " + deleteIntent +
                            ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }

        final Notification notification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);

        // A failing notify is logged and swallowed. Sound, vibration and screen wake below still
        // run.
        try {
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }


        playSoundAndVibrate();

        Logger.debug(TAG,
                "enableWakeScreen - " + storageWrapper.enableWakeScreen());

        if (storageWrapper.enableWakeScreen()) {
            Logger.debug(TAG,
                    "enableWakeScreen - wakelocking!");
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on. The 5000 ms timeout releases the lock
                // on its own, so no release call is made.
                final PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                wl.acquire(5000L);
            }

        }
    }

    /**
     * Builds the dismissal intent for BackgroundNotificationService. A random request code keeps
     * each one a separate PendingIntent. Returns null when context is null, and callers skip
     * setDeleteIntent in that case.
     */
    private PendingIntent buildDeleteIntent(int notificationID) {

        PendingIntent notification = null;

        if (context != null) {
            Intent deleteIntent = new Intent(context, BackgroundNotificationService.class);
            deleteIntent.setAction(NOTIFICATION_CANCELLED_INTENT_ACTION);
            deleteIntent.putExtra(NOTIFICATION_ID_INTENT_KEY,
                    notificationID);

            notification = PendingIntent.getService(context,
                    random.nextInt(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);
        }

        return notification;
    }

    /**
     * Request code 2000 on a HomeActivity intent is also used by the multi-message content intent
     * in showNotification. PendingIntent matching ignores extras and flags, so both resolve to one
     * PendingIntent, and FLAG_UPDATE_CURRENT means whichever was built last sets the NAVIGATE
     * value (1 or 2) for both notifications.
     */
    public void showNotificationForCalling(NotificationCompat.Builder builder, int notificationId, String conversationId) {

        Logger.debug(TAG, "showNotificationForCalling for missed call");

        Intent missedCallNotificationIntent;

        // Missed-call taps open HomeActivity with NAVIGATE 2.
        missedCallNotificationIntent = new Intent(context, HomeActivity.class);

        missedCallNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        missedCallNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        missedCallNotificationIntent.putExtra("com.android.gartabex.NAVIGATE", 2);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                2000, missedCallNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Only notification id 1338 gets a dismissal intent.
        if(notificationId == 1338) {
            PendingIntent deleteIntent = buildDeleteIntent(notificationId);
            if (deleteIntent != null) {
                Logger.debug(TAG,
                        "showNotificationForCalling() Setting notification Delete pending Intent: " + deleteIntent +
                                ", for notification id: " + notificationId);
                builder.setDeleteIntent(buildDeleteIntent(notificationId));
            }
        }

        builder.setContentIntent(pendingIntent);

        final Notification notification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " +
                conversationId + " with ID: " + notificationId);

        // Unlike showNotification, the screen is woken only if notify did not throw, and it uses a
        // screen-bright lock instead of a full one.
        try {
            manager.notify(notificationId, notification);

            Logger.debug(TAG,
                    "enableWakeScreen - " + storageWrapper.enableWakeScreen());

            // Wake up the screen if the user wants so
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG,
                        "enableWakeScreen - wakelocking!");
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);

                if (pm != null) {
                    final PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                    wl.acquire(5000L);
                }

            }
        } catch (SecurityException e) {
            Logger.error(TAG, e);
        } catch(Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The checks run in order. An incoming call with heads-up enabled on API 21+ opens
     * InCallActivity directly and posts nothing, either when the app is foregrounded or when
     * bypass-lock is on and the keyguard is locked. Without calling permissions nothing is shown.
     * Otherwise a fresh builder is filled in by call state.
     */
    @Override
    public void createStaticCallNotification(String conversationId,
                                             ContactMethod sender,
                                             GartaBexCall gartaBexCall) {
        Logger.debug(TAG, "createStaticCallNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isForegrounded && gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING && storageWrapper.isHeadsUpEnabled()) {
            Logger.debug(TAG, "isForegrounded, Starting in-call activity from NotificationHandler");

            Intent intent = new Intent(context, InCallActivity.class);
            intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
            intent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.startActivity(intent);
            return;
        }

        KeyguardManager kgManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING && storageWrapper.isHeadsUpEnabled() &&
                storageWrapper.isBypassLock() && kgManager.isKeyguardLocked()) {
            Logger.debug(TAG, "Keyguard is enable, Starting in-call activity from NotificationHandler");

            Intent intent = new Intent(context, InCallActivity.class);
            intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
            intent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.startActivity(intent);
            return;
        }

        if(!EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS)) {

            Logger.debug(TAG, "Do not show notification if it doesn't have permissions");
            return;

        }

        String message = context.getResources().getString(R.string.notification_active_call);
        // The builder is replaced on every call, so it is never null by the time the CONNECTED
        // branch checks it.
        staticCallNotificationBuilder = new NotificationCompat.Builder(context);

        // The call notification stays until removeStaticCallNotification; tapping or swiping does
        // not clear it.
        staticCallNotificationBuilder.setAutoCancel(false);
        staticCallNotificationBuilder.setSmallIcon(R.drawable.notification_n);

        String title = gartaBexCall.getDisplayString();


        if (RegexUtils.isRestrictedPhoneNumber(title)) {
            title = context.getResources().getString(R.string.restricted_caller);
        }

        staticCallNotificationBuilder.setContentTitle(title);
        staticCallNotificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            staticCallNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            staticCallNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            staticCallNotificationBuilder.setCategory(Notification.CATEGORY_STATUS);
        }

        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.toString());
        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.getDisplayString());

        // Dialing states and CONNECTED use active_call_channel_id and INCOMING uses
        // calling_channel_id. Any other state gets no channel id from this method.
        if (gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATED || gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATING || gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTING) {
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_dialing));
            staticCallNotificationBuilder.setChannelId("active_call_channel_id");
        }
        else if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
            staticCallNotificationBuilder.setChannelId("calling_channel_id");
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_ringing));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
                staticCallNotificationBuilder.setPriority(Notification.PRIORITY_MAX);
                staticCallNotificationBuilder.setVibrate(new long[0]);
                staticCallNotificationBuilder.setCategory(Notification.CATEGORY_CALL);

                Logger.debug(TAG, "createStaticCallNotification -> Build.VERSION.SDK_INT >= 21 incoming call, BackgroundCallingService gartaBexCall.toString(): " + gartaBexCall.toString());

                Intent rejectIntent = new Intent(context, BackgroundCallingService.class);
                rejectIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_reject_string));
                rejectIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                // Accept and reject target the same service and differ only in extras. Each gets a
                // random request code so they stay two distinct PendingIntents; with a shared
                // code, FLAG_UPDATE_CURRENT would merge them and both buttons would carry the last
                // action.
                PendingIntent rejectPendingIntent = PendingIntent.getService(context, random.nextInt(), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.ic_decline_call, context.getString(R.string.incoming_call_reject_string), rejectPendingIntent);

                Intent acceptIntent = new Intent(context, BackgroundCallingService.class);
                acceptIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_accept_string));
                acceptIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                PendingIntent acceptPendingIntent = PendingIntent.getService(context, random.nextInt(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.ic_answer_call, context.getString(R.string.incoming_call_accept_string), acceptPendingIntent);
            }

        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTED) {
            if (staticCallNotificationBuilder != null) {
                staticCallNotificationBuilder.setChannelId("active_call_channel_id");
                // CONNECTED starts with a zero duration label.
                staticCallNotificationBuilder.setContentText("0:00");
            }
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.TERMINATED) {
            // TERMINATED removes the ongoing notification and returns before anything is posted.
            staticCallNotificationBuilder.setChannelId("active_call_channel_id");
            removeStaticCallNotification();
            return;
        }

        // The LED blinks in the accent colour, 1500 ms on and 1500 ms off.
        staticCallNotificationBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        Logger.debug(TAG, "notificationSubtitle " + message);

        // The ticker bolds the text before the first colon. For example, "Active call: 2" becomes
        // "<b>Active call</b> 2", and part2 keeps the leading space.
        if (message.contains(":")) {
            String part1 = message.substring(0, message.indexOf(":"));
            String part2 = message.substring(message.indexOf(":") + 1);
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" + part1 + "</b>" + part2));
        } else {
            String callerLabel = gartaBexCall.getDisplayString();


            if (RegexUtils.isRestrictedPhoneNumber(gartaBexCall.getDisplayString())) {
                callerLabel = context.getResources().getString(R.string.restricted_caller);
            }
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" + gartaBexCall.getDisplayString() + "</b> : " + message));

        }

        // Avatar source precedence is contact, then persona, then the bare contact method, then a
        // drawn initial. Only the last case calls showNotificationForStaticCalling here.
        if (sender != null && sender.getContact() != null) {

            Logger.debug(TAG, "createStaticCallNotification -> contact != null");

            loadContactAvatarForStaticNotification(sender.getContact(), staticCallNotificationBuilder, gartaBexCall);

        } else if (sender != null && sender.getPersona() != null) {

            Logger.debug(TAG, "createStaticCallNotification -> persona != null");

            loadPersonaAvatarForStaticNotification(sender.getPersona(), staticCallNotificationBuilder, gartaBexCall);

        } else if (sender != null) {

            Logger.debug(TAG, "createStaticCallNotification -> getAuthor() != null");

            loadContactMethodAvatarForStaticNotification(sender, staticCallNotificationBuilder, gartaBexCall);

        } else {

            Logger.debug(TAG, "createStaticCallNotification -> oh noes, contact == null && persona == null && getAuthor() == null");

            CharacterDrawable placeholder = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context, false);
            Bitmap placeholderBitmap = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                    UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(placeholderBitmap);

            placeholder.setBounds(0, 0, placeholderBitmap.getWidth(),
                    placeholderBitmap.getHeight());
            placeholder.draw(canvas);

            if (placeholderBitmap != null) {
                staticCallNotificationBuilder.setLargeIcon(placeholderBitmap);

                // The placeholder also serves as the wearable background and the car large icon.
                wearableExtender.setBackground(placeholderBitmap);
                carExtender.setLargeIcon(placeholderBitmap);

            }

            showNotificationForStaticCalling(staticCallNotificationBuilder, gartaBexCall);
        }

    }

}
