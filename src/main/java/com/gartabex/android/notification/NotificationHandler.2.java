package com.gartabex.android.notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import com.gartabex.android.R;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    /** Logger TAG for the class **/
    public static final String TAG;

    private Context context;

    /**
     * Source of the notifications-enabled and heads-up settings, read on every call.
     */
    private StorageWrapper storageWrapper;

    /** Number of messages received. */
    public static int numMessages = 0;

    /** Map to hold the pairs of messages and conversation ids. */
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();

    /** Gathers the pending messages for the Android Auto conversation **/
    private static List<String> autoNotification;

    /** Used to keep track of the foreground state of app */
    private boolean isForegrounded = false;

    /**
     * Used as the input of the car reply action.
     */
    private RemoteInput remoteInput;

    private NotificationCompat.CarExtender carExtender;

    /**
     * Replaced on every call, so only the most recently built conversation is kept here.
     */
    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;

    /**
     * Builds the notification for a text message. message must be non-null, and past the enabled
     * check so must its content, because its text is read directly below. conversation may be
     * null; then no title, no pending entry and no avatar are set, and the car sender is "".
     */
    @Override
    public void createTextMessageNotification(Conversation conversation, Message message) {
        final ContactMethod author = message.getAuthor();
        Contact contact = null;
        if (author != null) {
            contact = author.getContact();
        }

        Persona persona = null;
        if (author != null) {
            persona = author.getPersona();
        }

        String conversationId = null;
        if (conversation != null) {
            conversationId = conversation.getId();
        }

        String tickerText = "";
        String displayName = "";
        if (author != null && !TextUtils.isEmpty(author.getDisplayString())) {
            displayName = author.getDisplayString();
        }

        Logger.debug(TAG, "createTextMessageNotification() -> Let's show a text notification " + isForegrounded);
        // Returning here skips the counter and the pending maps, so messages received while
        // notifications are off are never counted later.
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                // Notifications are disabled: only play the sound and vibrate.
                playSoundAndVibrate();
            }
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //Dismiss the notification when it's tapped.
        builder.setAutoCancel(true);

        //Set the small icon.
        builder.setSmallIcon(R.drawable.notification_n);

        // On Android 8 and later this id must name an existing channel, or the notification is not
        // shown.
        builder.setChannelId("messages_channel_id");
        //Set the content text.
        builder.setContentText(message.getContent() == null ? null : message.getContent().getText());

        //Set the content title.
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                builder.setContentTitle(conversationName);
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }

        // The light is on for 1500 ms, then off for 1500 ms.
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        // Heads-up behaviour needs Lollipop or later and the user setting. Private visibility
        // makes the secure lock screen show publicBuilder's version instead of the message text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        builder.setVibrate(new long[0]);

        // Incremented before use, so the first message shows 1. The counter is static and shared
        // by both methods and all instances.
        numMessages++;
        builder.setNumber(numMessages);


        // Lock-screen version: a title plus a generic singular or plural line, never the message
        // text.
        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.notification_n);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                publicBuilder.setContentTitle(conversationName);
            } else {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }

        //Get the text for the message.
        final String messageText = message.getContent().getText();

        //Compute the ticker text.
        if (message.getContent().getText().contains(":")) {
            // Text holding a colon is read as "title:body". For "Ann: hi" the fallback title is
            // "Ann:" and the body is " hi", so the ticker becomes the conversation title, ": " and
            // " hi". Html.fromHtml then turns the markup into plain text, and any < or & in names
            // or text is parsed as HTML too.
            String firstTitle = "";
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    String conversationName = TextUtil.getConversationTitle(conversation, messageText.substring(0, messageText.indexOf(":") + 1));
                    firstTitle = conversationName;
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    firstTitle = displayName;
                }
            }
            tickerText = Html.fromHtml("<strong>" + firstTitle + ": </strong>" + messageText.substring(messageText.indexOf(":") + 1)).toString();
        } else {
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                    // Without a colon the separator is " : ", placed after the bolded name.
                    tickerText = Html.fromHtml("<strong>" + conversationName + "</strong> : " + messageText).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    tickerText = Html.fromHtml("<strong>" + displayName + "</strong> : " + messageText).toString();
                }
            }
        }

        //Set the ticker text.
        builder.setTicker(tickerText);

        if (notifMessage != null && conversationId != null) {
            // Add the message to the list of notifications to be shown.
            if (notifMessage.containsKey(conversationId)) {
                // Replace the previous entry for this conversation.
                notifMessage.remove(conversationId);
            }
            // Hashtable rejects null keys and values. conversationId is checked above and
            // tickerText starts as "", so neither is null here. The map holds one entry per
            // conversation, carrying only its latest ticker.
            notifMessage.put(conversationId, tickerText);
            // Unlike notifMessage, this list gains an entry for every message, so the car
            // conversation lists each message, not one line per conversation.
            autoNotification.add(tickerText);
            // The wrapper's lock must be held while iterating, which the block below does.
            Set<Map.Entry<String, String>> set = Collections.synchronizedSet(notifMessage.entrySet());

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            synchronized (set) {
                Iterator<Map.Entry<String, String>> i = set.iterator();

                // numMessages counts messages, not conversations. From 1 to 5 the inbox gets one
                // line per pending conversation. From 6 up, for example at 6, the count is
                // formatted into info_new_messages instead.
                if (numMessages < 6 && numMessages > 0) {
                    while (i.hasNext()) {
                        Map.Entry<String, String> entry = i.next();
                        if (entry.getKey() != null) {
                            inboxStyle.addLine(entry.getValue());
                        }
                    }
                } else {
                    bigStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                    builder.setStyle(bigStyle);
                }
            }
            // A count of 1 gives the plain new_message title. A count of 3 gives
            // multiple_new_messages formatted with 3, applied to the private title, the public
            // title and the inbox title.
            if (numMessages == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.new_message));
            } else {
                builder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }

            // This runs after the style choice above and overrides it. With a single pending
            // conversation the big text is always that message's body, even when six or more
            // messages have already set the count summary.
            if (notifMessage.size() == 1) {
                String messageBody = message.getContent().getText().contains(":") ? messageText.substring(messageText.indexOf(":") + 1) : messageText;
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        // Without a colon, indexOf returns -1, so substring(0, 0) passes "" as the
                        // fallback title. For "Ann: hi" it passes "Ann:", colon included.
                        String conversationName = TextUtil.getConversationTitle(conversation, messageText.substring(0, messageText.indexOf(":") + 1));
                        bigStyle.setBigContentTitle(conversationName);
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        bigStyle.setBigContentTitle(displayName);
                    }
                }
                // Replaces the count text written into bigStyle above.
                bigStyle.bigText(messageBody);
                bigStyle.setSummaryText(context.getResources().getString(R.string.app_name));
                builder.setStyle(bigStyle);
            } else {
                builder.setStyle(inboxStyle);
            }
        }

        /** Construct data for Android Auto **/
        String sender = "";
        // Reply and read actions from the car go to WearableService, tagged with the conversation
        // id when it is known.
        Intent voiceReplyIntent = new Intent(context, WearableService.class);
        if (conversationId != null) {
            voiceReplyIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        voiceReplyIntent.putExtra("extra_voice_reply", "extra_voice_reply");
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                // Same colon split, applied to the ticker: with no colon the fallback title is "".
                String conversationName = TextUtil.getConversationTitle(conversation, tickerText.substring(0, tickerText.indexOf(":") + 1));
                sender = conversationName;
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                sender = displayName;
            }
        } else {
            sender = "";
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // WearableService and overwrite its extras. A reply or read action from any earlier car
        // notification therefore carries the conversation id of the most recent message.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, 0, voiceReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Rebuilt on every call, so only the latest sender name is used; the message lines come
        // from autoNotification.
        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(sender);
        // One PendingIntent serves both the reply and the mark-as-read action.
        unreadConvBuilder.setReplyAction(replyPendingIntent, remoteInput)
                .setReadPendingIntent(replyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        synchronized (autoNotification) {
            for (Object mAutoNotification : autoNotification) {
                String autoTitle = mAutoNotification.toString();
                // Drops everything up to and including the first colon, so "Ann: hi" becomes "
                // hi". Text with no colon is kept whole, because indexOf gives -1 and substring(0)
                // returns the full string.
                autoTitle = autoTitle.substring(autoTitle.indexOf(":") + 1);
                unreadConvBuilder.addMessage(autoTitle);
            }
        }
        // carExtender must be non-null here. It is shared across calls, and setUnreadConversation
        // below replaces the previous conversation.
        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        builder.setAutoCancel(true);
        // 9331 is the id also passed to every avatar loader below; keep them in step.
        builder.setDeleteIntent(buildDeleteIntent(9331));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        /** Load a avatar for the message, passing the builder and the notification id. */
        if (conversation != null) {
            // Each loader gets the builder, the 9331 id and the conversation. A contact takes
            // precedence over a persona, and a persona over the bare author.
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) { //non group
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactAvatarForMessageNotification(contact, builder, 9331, conversationId, conversation, message);

                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversationId, conversation, message);

                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                }

            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                //Group message.
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversationId, conversation, message);
                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversationId, conversation, message);
                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }

        // Attached after the avatar loaders have been handed the same builder.
        builder.setPublicVersion(publicBuilder.build());
    }

    /**
     * Same flow as the text path, for media messages. A MultiMediaMessage shows its SMS asset, or
     * the unsupported-attachment string when the asset is null or empty. Other messages use their
     * content text. message and its content must be non-null.
     */
    @Override
    public void createUnknownMediaMessageNotification(Conversation conversation, Message message) {
        final ContactMethod author = message.getAuthor();
        Contact contact = null;
        if (author != null) {
            contact = author.getContact();
        }

        Persona persona = null;
        if (author != null) {
            persona = author.getPersona();
        }

        String conversationId = null;
        if (conversation != null) {
            conversationId = conversation.getId();
        }

        String tickerText = "";
        String displayName = "";
        if (author != null && !TextUtils.isEmpty(author.getDisplayString())) {
            displayName = author.getDisplayString();
        }

        Logger.debug(TAG, "createTextMessageNotification() -> Let's show a text notification " + isForegrounded);
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                // Notifications are disabled: only play the sound and vibrate.
                playSoundAndVibrate();
            }
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //Dismiss the notification when it's tapped.
        builder.setAutoCancel(true);

        //Set the small icon.
        builder.setSmallIcon(R.drawable.notification_n);

        builder.setChannelId("messages_channel_id");

        //Set the content text.
        if (message instanceof MultiMediaMessage) {
            MultiMediaMessage mmm = (MultiMediaMessage) message;
            String messageText;
            // A null or "" asset falls back to the placeholder string.
            if (mmm.getSmsAsset() != null && mmm.getSmsAsset().length() > 0) {
                messageText = mmm.getSmsAsset();
            } else {
                messageText = context.getString(R.string.unsupported_attachment_string);
            }

            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                    // Here the colon sits inside the bold part, as ": " right after the name.
                    tickerText = Html.fromHtml("<strong>" + conversationName + ": </strong>" + messageText).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    tickerText = Html.fromHtml("<strong>" + displayName + ": </strong>" + messageText).toString();
                }
            }

            builder.setContentText(messageText);
        } else {
            builder.setContentText(message.getContent() == null ? null : message.getContent().getText());

            // Empty or missing text leaves tickerText as "", so both the ticker and this message's
            // car line are blank.
            if (message == null || message.getContent() == null || TextUtils.isEmpty(message.getContent().getText())) {
                //Do nothing.
            } else {
                String messageText = message.getContent().getText().contains(":") ? message.getContent().getText().substring(message.getContent().getText().indexOf(":") + 1) : message.getContent().getText();
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        // No colon gives "" as the fallback title, as in the text path.
                        String conversationName = TextUtil.getConversationTitle(conversation, message.getContent().getText().substring(0, message.getContent().getText().indexOf(":") + 1));
                        tickerText = Html.fromHtml("<strong>" + conversationName + ": </strong>" + messageText).toString();
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        tickerText = Html.fromHtml("<strong>" + displayName + ": </strong>" + messageText).toString();
                    }
                }
            }
        }

        //Set the content title.
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                builder.setContentTitle(conversationName);
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }

        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        builder.setVibrate(new long[0]);

        numMessages++;
        builder.setNumber(numMessages);

        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.notification_n);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                publicBuilder.setContentTitle(conversationName);
            } else {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }

        message.getContent().getText();

        //Set the ticker text.
        builder.setTicker(tickerText);

        if (notifMessage != null && conversationId != null) {
            // Add the message to the list of notifications to be shown.
            if (notifMessage.containsKey(conversationId)) {
                // Replace the previous entry for this conversation.
                notifMessage.remove(conversationId);
            }
            notifMessage.put(conversationId, tickerText);
            autoNotification.add(tickerText);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            Set<Map.Entry<String, String>> set = Collections.synchronizedSet(notifMessage.entrySet());
            synchronized (set) {
                Iterator<Map.Entry<String, String>> i = set.iterator();

                // Same thresholds as the text path: the count summary goes onto the builder only
                // from six messages up.
                if (numMessages < 6 && numMessages > 0) {
                    while (i.hasNext()) {
                        Map.Entry<String, String> entry = i.next();
                        if (entry.getKey() != null) {
                            inboxStyle.addLine(entry.getValue());
                        }
                    }
                } else {
                    bigStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                    builder.setStyle(bigStyle);
                }
            }
            if (numMessages == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.new_message));
            } else {
                builder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }
        }

        /** Construct data for Android Auto **/
        Intent voiceReplyIntent = new Intent(context, WearableService.class);
        if (conversationId != null) {
            voiceReplyIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        voiceReplyIntent.putExtra("extra_voice_reply", "extra_voice_reply");
        // The ticker up to and including its first colon, for example "Ann:" from "Ann: photo". It
        // is "" when the ticker has no colon or is empty.
        String title = tickerText.substring(0, tickerText.indexOf(":") + 1);
        String conversationName = TextUtil.getConversationTitle(conversation, title);

        // This is the same shared PendingIntent as in the text path, so the latest call's
        // conversation id replaces any earlier one.
        final PendingIntent replyPendingIntent = PendingIntent.getService(context, 0, voiceReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationName);
        unreadConvBuilder.setReplyAction(replyPendingIntent, remoteInput)
                .setReadPendingIntent(replyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        synchronized (autoNotification) {
            for (Object mAutoNotification : autoNotification) {
                String autoTitle = mAutoNotification.toString();
                autoTitle = autoTitle.substring(autoTitle.indexOf(":") + 1);
                unreadConvBuilder.addMessage(autoTitle);
            }
        }
        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(buildDeleteIntent(9331));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        /** Load a avatar for the message, passing the builder and the notification id. */
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) { //non group
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null");
                    loadContactAvatarForMessageNotification(contact, builder, 9331, conversationId, conversation, message);

                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null");
                    loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversationId, conversation, message);

                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                }

            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                //Group message.
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversationId, conversation, message);
                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversationId, conversation, message);
                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }

        builder.setPublicVersion(publicBuilder.build());
    }

}
