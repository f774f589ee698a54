package com.gartabex.android.notification;
import android.app.Notification;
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
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.services.PushVoiceNotesService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.multimedia.ImageLoaderService;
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

/**
 * The Class NotificationHandler is a class that creates a message notification
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG;

    /** The context. */
    private Context context;

    /**
     * Latest ticker line per conversation id, used to fill the inbox style lines.
     */
    Hashtable<String, String> notifMessage = new Hashtable<>();
    public static int numMessages;

    private boolean isForegrounded = false;

    /** The storage wrapper. */
    private StorageWrapper storageWrapper;
    private ImageLoaderService imageLoaderService;

    private RemoteInput remoteInput;
    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;
    private NotificationCompat.CarExtender carExtender;

    /**
     * Every ticker shown since the list was created, fed to the car unread conversation.
     */
    private static List<String> autoNotification;

    /**
     * Builds the notification for a received voice note. The audio is fetched first; both
     * callbacks build the notification and pass the builder with id 9331 to an avatar loader. No
     * notification is posted directly here. With notifications disabled, only sound and vibration
     * are played, and only while the app is in the foreground.
     */
    @Override
    public void createAudioMessageNotification(final Conversation conversation, final Message message) {
        Logger.debug(TAG , "handleIncomingMessage() -> Let's show an audio notification");
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }


        // Read once, before the asynchronous load, and captured by both callbacks.
        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();

        imageLoaderService.getAudioFromMessage((MultiMediaMessage) message, new AudioCallBack() {
            @Override
            public void onSuccess(String bufferId, String filePath) {

                String authorSms = "";
                if (message.getAuthor() != null && !TextUtils.isEmpty(message.getAuthor().getDisplayString())) {
                    authorSms = message.getAuthor().getDisplayString();
                }
                final StringBuilder messageText = new StringBuilder(context.getResources().getString(R.string.notification_audio_received));
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                // Audio notifications stay in the shade after a tap, unlike text ones, which are
                // auto-cancelled.
                mBuilder.setAutoCancel(false);
                mBuilder.setSmallIcon(R.drawable.notification_n);
                mBuilder.setChannelId("messages_channel_id");
                // Only the two known conversation types get a title and text; any other type
                // leaves both unset.
                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    mBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)));
                    mBuilder.setContentText(messageText.toString());
                } else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setContentTitle(context.getString(R.string.group_message));
                    mBuilder.setContentText(authorSms + ":" + messageText.toString());
                }
                int accentColor = ContextCompat.getColor(context,R.color.notification_accent_color);
                // The accent colour is used for the LED, 1500 ms on and 1500 ms off, and for the
                // notification tint.
                mBuilder.setLights(accentColor, 1500, 1500);
                mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_accent_color));
                // Heads-up display needs API 21 or later and the user setting. The failure
                // callback never requests it.
                if (Build.VERSION.SDK_INT >= 21 && storageWrapper.isHeadsUpEnabled() ){
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);

                    mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                    mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }




                Logger.debug(TAG , "Special code for trying to play notifications from notification bar");
                Intent serviceIntent = new Intent(context, PushVoiceNotesService.class);
                serviceIntent.putExtra("com.gartabex.android.BUNDLE_INTENT_PATH", filePath);
                // Request code 0 and the same service component are used for every voice note.
                // With FLAG_UPDATE_CURRENT, each new note therefore replaces the file path extra
                // in the one shared PendingIntent, so any earlier notification's Play action plays
                // the newest path.
                PendingIntent playIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                mBuilder.addAction(R.drawable.media_player_play, context.getResources().getString(R.string.play_voice_note), playIntent);
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    // If the resource text holds a colon, the part before the first colon is
                    // bolded and the colon itself is dropped; for example "A:B" gives a bold "A"
                    // followed by "B". Otherwise the conversation title is bolded and joined with
                    // " : ".
                    if(messageText.toString().contains(":")){
                        mBuilder.setTicker(Html.fromHtml("<b>" + messageText.substring(0, messageText.indexOf(":")) + "</b>" + messageText.substring(messageText.indexOf(":") + 1)));
                    }else{
                        mBuilder.setTicker(Html.fromHtml("<b>" + TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)) + "</b>" + " : " + messageText.toString()));
                    }

                }else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setTicker(authorSms + ":" + messageText.toString());
                }

                final ContactMethod author = message.getAuthor();
                getNotificationId(conversation.getId());

                String conversationId = conversation.getId();

                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION)
                {
                    if (contact != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactAvatarForMessageNotification(contact, mBuilder, 9331, conversationId, conversation, message);
                    } else if (persona != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != nullm Conversation.TYPE_NON_MULTICONVERSATION");
                        loadPersonaAvatarForMessageNotification(persona, mBuilder, 9331, conversationId, conversation, message);
                    } else if (author != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION)
                {

                    // Group conversations need a non-null conversation id to load an avatar, while
                    // one-to-one ones do not. Without an id, only the debug line is logged.
                    if (contact != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, 9331, conversationId, conversation, message);
                    } else if (persona != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, 9331, conversationId, conversation, message);
                    } else if (author != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                    }

                }


            }

            @Override
            public void onFailure() {
                String authorSms = "";
                if (message.getAuthor() != null && !TextUtils.isEmpty(message.getAuthor().getDisplayString())) {
                    authorSms = message.getAuthor().getDisplayString();
                }
                final StringBuilder messageText = new StringBuilder(context.getResources().getString(R.string.notification_audio_received));
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setAutoCancel(false);
                mBuilder.setSmallIcon(R.drawable.notification_n);
                mBuilder.setChannelId("messages_channel_id");
                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    mBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)));
                    mBuilder.setContentText(messageText.toString());
                } else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setContentTitle(context.getString(R.string.group_message));
                    mBuilder.setContentText(authorSms + ":" + messageText.toString());
                }
                int accentColor = ContextCompat.getColor(context,R.color.notification_accent_color);
                mBuilder.setLights(accentColor, 1500, 1500);
                mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_accent_color));

                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    if(messageText.toString().contains(":")){
                        mBuilder.setTicker(Html.fromHtml("<b>" + messageText.substring(0, messageText.indexOf(":")) + "</b>" + messageText.substring(messageText.indexOf(":") + 1)));
                    }else{
                        mBuilder.setTicker(Html.fromHtml("<b>" + TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)) + "</b>" + " : " + messageText.toString()));
                    }

                }else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setTicker(authorSms + ":" + messageText.toString());
                }

                final ContactMethod author = message.getAuthor();
                getNotificationId(conversation.getId());

                String conversationId = conversation.getId();

                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION)
                {
                    if (contact != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactAvatarForMessageNotification(contact, mBuilder, 9331, conversationId, conversation, message);
                    } else if (persona != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadPersonaAvatarForMessageNotification(persona, mBuilder, 9331, conversationId, conversation, message);
                    } else if (author != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION)
                {

                    if (contact != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, 9331, conversationId, conversation, message);
                    } else if (persona != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, 9331, conversationId, conversation, message);
                    } else if (author != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                }
            }
        });

    }

    /**
     * Builds the text message notification. deliverWhenForegrounded only decides whether heads-up
     * priority is requested. The builder, with id 9331, is then passed to an avatar loader chosen
     * by contact, then persona, then author.
     */
    private void sendNotif(Conversation conversation, final Message message, boolean deliverWhenForegrounded) {
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        final Contact contact = message.getAuthor().getContact();
        Persona persona = message.getAuthor().getPersona();
        ContactMethod author = message.getAuthor();
        String conversationId = null;
        if (conversation != null)
            conversationId = conversation.getId();

        String textNotification = "";
        String authorSms = "";
        if (author != null && !TextUtils.isEmpty(author.getDisplayString())) {
            authorSms = author.getDisplayString();
        }

        Logger.debug(TAG , "createTextMessageNotification() -> Let's show a text notification " + isForegrounded);

        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                // if the app is foreground
                playSoundAndVibrate();
            }
            return;
        }
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.notification_n);
        mBuilder.setChannelId("messages_channel_id");
        mBuilder.setContentText(message.getContent() != null ? message.getContent().getText() : null);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                mBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                mBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        int accentColor = ContextCompat.getColor(context,R.color.notification_accent_color);
        mBuilder.setLights(accentColor, 1500, 1500);
        mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_accent_color));
        if (deliverWhenForegrounded && Build.VERSION.SDK_INT >= 21 && storageWrapper.isHeadsUpEnabled()) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }


        mBuilder.setVibrate(new long[0]);

        // numMessages is static and public, so it counts across instances. This method only
        // increments it, once per call.
        mBuilder.setNumber(++numMessages);
        // Reduced version shown on the lock screen
        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.notification_n);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                publicBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)));
            } else {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        // Singular lock screen text for exactly one message, plural text otherwise.
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }


        String text = message.getContent().getText();
        // With a colon in the text, the ticker prefix is the conversation title, or the author for
        // groups. Html.fromHtml(...).toString() drops the bold styling, so textNotification is
        // plain text. For example, a group message "Ann:hi" from author "Ann" gives "Ann: hi".
        if (message.getContent().getText().contains(":")) {
            String tickString = "";
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    tickString = TextUtil.getConversationTitle(conversation,text.substring(0, text.indexOf(":") + 1));
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    tickString = authorSms ;
                }
            }
            textNotification = Html.fromHtml("<strong>" + tickString + ": </strong>" + text.substring(text.indexOf(":") + 1)).toString();
        } else if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                textNotification = Html.fromHtml("<strong>" + TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)) + "</strong>" + " : " + text).toString();
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                textNotification = Html.fromHtml("<strong>" + authorSms + "</strong>" + " : " + text).toString();
            }
        }
        mBuilder.setTicker(textNotification);
        // notifMessage keeps one line per conversation, the latest one. autoNotification instead
        // gets every ticker appended, and this method never trims it.
        if (notifMessage != null && conversationId != null) {
            if (notifMessage.containsKey(conversationId)) {
                notifMessage.remove(conversationId);
            }
            notifMessage.put(conversationId, textNotification);
            autoNotification.add(textNotification);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            Set<Map.Entry<String, String>> mapSet = Collections.synchronizedSet(notifMessage.entrySet());
            synchronized (mapSet) {
                Iterator<?> mapIterator = mapSet.iterator();
                // With 1 to 5 counted messages, one inbox line is added per conversation. With 6
                // or more, big text shows only the count, e.g. the info_new_messages format filled
                // with 6.
                if (numMessages < 6 && numMessages > 0) {
                    while (mapIterator.hasNext()) {
                        Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) mapIterator.next();
                        if (mapEntry.getKey() != null) {
                            style.addLine((CharSequence) (mapEntry.getValue()));
                        }
                    }

                } else {
                    bigStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                    mBuilder.setStyle(bigStyle);
                }
            }
            // For a count above one, the conversation title is replaced in both builders by the
            // formatted count.
            if (numMessages == 1) {
                style.setBigContentTitle(context.getResources().getString(R.string.new_message));
            } else {
                mBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                style.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                style.setSummaryText(context.getResources().getString(R.string.app_name));
            }
            // The style set here is the one that stays. A single conversation always gets big text
            // with the message body, which overrides the count text set for 6 or more. Several
            // conversations get the inbox style, which holds lines only while the count is below
            // 6.
            if (notifMessage.size() == 1) {
                String bodyNotif = message.getContent().getText().contains(":") ? text.substring(text.indexOf(":") + 1) : text;
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        // text.indexOf(":") + 1 is 0 when the text has no colon, so the title
                        // fallback passed here is then the empty string.
                        bigStyle.setBigContentTitle(TextUtil.getConversationTitle(conversation,text.substring(0, text.indexOf(":") + 1)));
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        bigStyle.setBigContentTitle(authorSms);
                    }
                }
                bigStyle.bigText(bodyNotif);
                bigStyle.setSummaryText(context.getResources().getString(R.string.app_name));
                mBuilder.setStyle(bigStyle);

            } else {
                mBuilder.setStyle(style);
            }


        }

        // The same PendingIntent serves as both the car reply action and the read action. With
        // request code 0 and FLAG_UPDATE_CURRENT, the conversation id extra is that of the latest
        // message.
        Intent intentWear = new Intent(context, WearableService.class);
        if (conversationId != null) {
            intentWear.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        intentWear.putExtra("extra_voice_reply", "extra_voice_reply");
        String unreadType = "";
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                // Uses the prefix of textNotification up to and including the first colon as the
                // title fallback.
                unreadType = TextUtil.getConversationTitle(conversation,textNotification.substring(0, textNotification.indexOf(":") + 1));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                unreadType = authorSms;
            }
        }
        PendingIntent intentPlay = PendingIntent.getService(context, 0, intentWear, PendingIntent.FLAG_UPDATE_CURRENT);
        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(
                unreadType);

        unreadConvBuilder.setReplyAction(intentPlay, remoteInput)
                .setReadPendingIntent(intentPlay)
                .setLatestTimestamp(System.currentTimeMillis());

        // Every ticker collected so far goes into the car unread conversation, with its prefix
        // through the first colon removed. For example, "Ann: hi" is added as " hi". The list is
        // locked while it is read, since it is static.
        synchronized (autoNotification) {
            for (Object autoNotification1 : autoNotification) {
                String s = autoNotification1.toString();
                String ss = s.substring(s.indexOf(":") + 1);
                unreadConvBuilder.addMessage(ss);
            }
        }
        // carExtender is a shared field, so each call replaces its colour and unread conversation.
        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        mBuilder.setAutoCancel(true);
        // The delete intent uses the same id 9331 that is passed to every avatar loader below.
        mBuilder.setDeleteIntent(buildDeleteIntent(9331));
        mBuilder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactAvatarForMessageNotification(contact, mBuilder, 9331, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadPersonaAvatarForMessageNotification(persona, mBuilder, 9331, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG,"createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                }
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, 9331, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, 9331, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, 9331, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG,"createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }

        mBuilder.setPublicVersion(publicBuilder.build());


    }

}
