package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import com.gartabex.util.Util;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG;

    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION;
    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";
    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";
    /**
     * This is a static counter shared by all instances. Its value decides whether Mark as Read is
     * offered.
     */
    public static int numMessages = 0;

    // This is a hashtable to tell what message to display for different conversations
    // With the tuple being (conversationGUID, messageString)
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();
    private Context context;
    private NotificationManager manager;

    //notification objects
    private HashMap<String, Integer> notificationsMapping;
    private Random random;

    //The wearable extender stuff
    private NotificationCompat.CarExtender carExtender;
    private NotificationCompat.WearableExtender wearableExtender;
    private RemoteInput remoteInput;
    private ImageLoaderService imageLoaderService;
    private StorageWrapper storageWrapper;

    /**
     * This holder bundles everything needed to show a message notification once an avatar bitmap
     * arrives: the builder, id, conversation, message and sender.
     */
    class NotificationTextContentHolder {
        int notificationId;
        NotificationCompat.Builder builder;
        String conversationId;
        int notificationType;
        Message message;
        Conversation conversation;
        Persona persona;

        public NotificationTextContentHolder(NotificationCompat.Builder builder, int notificationId,
                                             String conversationId, int notificationType, Persona persona, Conversation conversation, Message message) {
            this.builder = builder;
            this.notificationId = notificationId;
            this.conversationId = conversationId;
            this.notificationType = notificationType;
            this.conversation = conversation;
            this.message = message;
            this.persona = persona;
        }

        @Override
        public String toString() {
            return "NotificationTextContentHolder notificationId: " + notificationId +
                    " | conversationId: " + conversationId + " | Persona: " + persona + " | Conversation: " + conversation + " | Message: " + message;
        }

    }

    /**
     * This is a lighter holder without message details. notificationType is 0 for messages and 1
     * for calls.
     */
    class NotificationContentHolder {
        int notificationId;
        NotificationCompat.Builder builder;
        String conversationId;
        int notificationType;

        public NotificationContentHolder(NotificationCompat.Builder builder, int notificationId,
                                         String conversationId, int notificationType) {
            this.builder = builder;
            this.notificationId = notificationId;
            this.conversationId = conversationId;
            this.notificationType = notificationType;
        }

        @Override
        public String toString() {
            return "notificationId: " + notificationId + " | conversationId: " +
                    conversationId;
        }

    }

    public void loadPersonaAvatarForMessageNotification(Persona persona, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(persona, context, false);
        // The placeholder is drawn before any remote load, so the notification always has a large
        // icon even when no avatar URL exists.
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);
        // These extenders are shared fields, so this background and icon remain on them for later
        // notifications until they are set again.
        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);
        // Both the persona's raw URL and the URL from getAvatarUrl must be non-empty before a
        // remote load is tried. Otherwise the notification is shown at once with the drawn
        // initials.
        if (Util.isEmpty(persona.getAvatarUrl()) || TextUtils.isEmpty(getAvatarUrl(persona))) {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationId, conversationId);
        } else {
            // Nothing is shown on this path. The holder carries the builder, id, conversation id
            // and type 0 to the image loader, where 0 marks a message notification.
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationContentHolder(builder, notificationId, conversationId, 0));
        }
    }

    /**
     * This overload differs from the one above only in routing to the text-aware showNotification
     * with the conversation and message.
     */
    public void loadPersonaAvatarForMessageNotification(Persona persona, NotificationCompat.Builder builder, int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);
        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);
        if (Util.isEmpty(persona.getAvatarUrl()) || TextUtils.isEmpty(getAvatarUrl(persona))) {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotification(persona, builder, notificationId, conversationId, conversation, message);
        } else {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationTextContentHolder(builder, notificationId, conversationId, 0, persona, conversation, message));
        }
    }

    public void loadContactAvatarForMessageNotification(Contact contact, NotificationCompat.Builder builder,
                                                        int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);

        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);

        List<String> avatarUrls = UIUtils.getAvatarUrls(contact);
        // The size check guards get(0). A contact whose first URL is empty gets the drawn
        // placeholder even if other URLs exist.
        if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationContentHolder(builder, notificationId, conversationId, 0));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationId, conversationId);
        }
    }

    public void loadContactAvatarForMessageNotification(Contact contact, NotificationCompat.Builder builder,
                                                        int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);

        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);

        List<String> avatarUrls = UIUtils.getAvatarUrls(contact);
        if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationTextContentHolder(builder, notificationId, conversationId, 0, contact, conversation, message));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotification(contact, builder, notificationId, conversationId, conversation, message);
        }
    }

    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod,
                                                              NotificationCompat.Builder builder,
                                                              int notificationId, String conversationId) {
        // A null builder ends the call silently. contactMethod itself is not checked and must be
        // non-null.
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
        showNotification(builder, notificationId, conversationId);
    }

    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod,
                                                              NotificationCompat.Builder builder,
                                                              int notificationId, String conversationId, Conversation conversation, Message message) {
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
        // The persona is passed on only when the method has a persona and no contact, and the
        // contact only in the reverse case. When both or neither are set, null is passed.
        if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
            showNotification(contactMethod.getPersona(), builder, notificationId, conversationId, conversation, message);
        } else if (contactMethod.getPersona() == null && contactMethod.getContact() != null) {
            showNotification(contactMethod.getContact(), builder, notificationId, conversationId, conversation, message);
        } else {
            showNotification(null, builder, notificationId, conversationId, conversation, message);
        }
    }

    //CALLING
    public void loadPersonaAvatarForCallingNotification(Persona persona, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);

        // Calling notifications set only the builder's large icon. The wearable and car extenders
        // are left untouched.
        if (null != icon) {
            builder.setLargeIcon(icon);
        }

        if (Util.isEmpty(persona.getAvatarUrl()) || TextUtils.isEmpty(getAvatarUrl(persona))) {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotificationForCalling(builder, notificationId, conversationId);
        } else {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationContentHolder(builder, notificationId, conversationId, 1));
        }
    }


    public void loadContactAvatarForCallingNotification(Contact contact, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);
        List<String> avatarUrls = UIUtils.getAvatarUrls(contact);
        if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationContentHolder(builder, notificationId, conversationId, 1));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotificationForCalling(builder, notificationId, conversationId);
        }
    }


    public void loadContactMethodAvatarForCallingNotification(ContactMethod contactMethod, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
        showNotificationForCalling(builder, notificationId, conversationId);
    }

    private void loadContactMethodAvatarForNotification(ContactMethod contactMethod, NotificationCompat.Builder builder) {
        Logger.debug(TAG, "AvatarForNotification -> contactMethod : " + contactMethod.getDisplayString());
        CharacterDrawable drawable;
        String message = contactMethod.getDisplayString();
        // A restricted number is replaced by the localized restricted-caller text before the
        // initials are drawn, so the placeholder is built from that text.
        if (RegexUtils.isRestrictedPhoneNumber(message)) {
            message = context.getString(R.string.restricted_caller);
        }
        drawable = UIUtils.createCharacterDrawable(message, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);

        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);

        // Contact methods never load a remote avatar, so the drawn placeholder is final.
        Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for ContactMethods");
    }


    //NOTIFICATION IDS MAPPING

    /**
     * We get the notification id associated to the conversationId,
     * creating and saving a new mapping if there is none yet
     */
    private int getNotificationId(final String cId) {
        // Each conversation keeps the same id for as long as the mapping holds it, so a later
        // notify with that id replaces the earlier notification instead of adding a new one.
        Integer mappingId = notificationsMapping.get(cId);
        if (null == mappingId) {
            mappingId = getNextNotificationId();
            notificationsMapping.put(cId, mappingId);
            // The whole map is saved only when a new entry is added, so the saved mapping and the
            // in-memory one agree after every call.
            storageWrapper.savePushNotificationsMapping(notificationsMapping);
        }

        return mappingId;
    }

    /**
     * We get the next notification id to our internal map
     */
    private int getNextNotificationId() {
        // Ids are the largest id already mapped plus one, so an empty map yields 1 and ids start
        // at 1. For example, mapped values {3, 7} give 8. The scan is linear in the number of
        // mapped conversations.
        int nextId = 0;
        for (Map.Entry<String, Integer> entry : notificationsMapping.entrySet()) {
            if (entry.getValue() > nextId) {
                nextId = entry.getValue();
            }
        }

        // Now we add 1 to the next Id
        nextId++;

        return nextId;
    }

    /**
     * This lookup never creates a mapping. It returns -1 when the conversation has none, and
     * callers must check for that before using the value as an id.
     */
    private int findNotificationId(final String cId) {
        Integer mappingId = notificationsMapping.get(cId);
        if (null == mappingId) {
            Logger.debug(TAG, "NotificationHandler -> findNotificationId: " + -1);
            return -1;
        } else {
            Logger.debug(TAG, "NotificationHandler -> findNotificationId: " + mappingId);
            return mappingId;
        }
    }

    public void showNotification(NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "showNotification()");

        PendingIntent contentIntent;

        // More than one entry in notifMessage means several conversations have pending text, so
        // tapping opens the home screen rather than a single conversation.
        if (notifMessage.size() > 1) {
            //In this case we show the Conversation List Activity
            Intent contentActivityStartIntent = new Intent(context, HomeActivity.class);
            contentActivityStartIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
            contentActivityStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 2000 is shared by every multi-conversation notification. With
            // FLAG_UPDATE_CURRENT each call rewrites that one PendingIntent's extras instead of
            // creating another.
            contentIntent = PendingIntent.getActivity(context, 2000, contentActivityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            //In this case we show the Conversation Activity
            //In this case we clear the Wearable Actions to keep only one
            wearableExtender.clearActions();

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(HomeActivity.class);
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
            Logger.debug(TAG, "Builder for conversation: " + conversationId);
            stackBuilder.addNextIntent(intent);
            // The notification id is used as the request code, so each conversation gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the conversation id extra on reuse.
            contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra("extra_voice_reply", "extra_voice_reply");
            PendingIntent wearableReplyIntent = PendingIntent.getService(context, 0, wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action wearableAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_dialog_mic_wear,
                            context.getString(R.string.wear_voice_reply), wearableReplyIntent)
                            .addRemoteInput(remoteInput)
                            .build();


            builder.extend(wearableExtender.addAction(wearableAction));
            if(storageWrapper.enableVibrateOnNewMessage()){
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            // Reply reuses contentIntent, so it opens the conversation screen rather than a
            // separate reply handler.
            builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), contentIntent);
            // Mark as Read is offered only when numMessages is exactly 1. With zero or several
            // unread messages the notification has only the reply action.
            if (numMessages == 1) {
                Logger.debug(TAG, "numMessages: " + numMessages + ", lets show 'Mark as Read' ");
                // So there's only one unread message. Provide a "Mark as Read" action.
                Intent backgroundIntent = new Intent(context, BackgroundNotificationService.class);
                backgroundIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);

                backgroundIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
                backgroundIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);

                // Extras do not count when PendingIntents are compared. A random request code
                // keeps this intent from matching and overwriting another conversation's Mark as
                // Read intent.
                PendingIntent markAsReadIntent = PendingIntent.getService(context, random.nextInt(), backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.ic_mark_read, context.getString(R.string.mark_as_read_text), markAsReadIntent);
            }
            // Auto-cancel is set only in the single-conversation branch. The multi-conversation
            // notification stays until it is dismissed.
            builder.setAutoCancel(true);
        }

        builder.setContentIntent(contentIntent);
        // A null result means no delete intent is attached.
        PendingIntent deletedIntent = buildDeleteIntent(notificationId);

        if (null != deletedIntent) {
            Logger.debug(TAG, "showNotification() Setting notification Delete pending Intent: " + deletedIntent + ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }

        Notification notification = builder.build();

        // Finally, let's show the notification
        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);
        // A failure in notify, sound or wake lock is logged and not rethrown, so the caller
        // continues. Sound, vibration and screen wake run only after notify returns normally.
        try {
            manager.notify(notificationId, notification);
            playSoundAndVibrate();
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if(storageWrapper.enableWakeScreen()){
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = null;

                // getSystemService may return null here, in which case the screen is simply not
                // woken.
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                }

                if (wl != null) {
                    // The timed acquire releases itself after 5000 ms, so there is no matching
                    // release call.
                    wl.acquire(5000);
                }
            }
        } catch (RuntimeException rex) {
            Logger.error(TAG, rex);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

}
