package com.gartabex.android.notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
 * Builds the message notifications, including the lock-screen copy, the car unread conversation
 * and the inbox or picture styles.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {
    public static final String TAG;
    /**
     * Static and shared by all instances. It collects every shown subtitle for the car unread
     * conversation.
     */
    private static List<String> autoNotification;
    public static int numMessages = 0;
    /**
     * Maps a conversation id to the latest heads-up line for that conversation.
     */
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();
    private boolean isForegrounded = false;
    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;
    private RemoteInput remoteInput;
    private Context context;
    private NotificationCompat.CarExtender carExtender;
    private StorageWrapper storageWrapper;
    private ImageLoaderService imageLoaderService;

    /**
     * Reports the result of loading a message image for a notification. onSuccess may still
     * receive null, which the callers here treat as having no picture.
     */
    public interface ImageNotificationCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    /**
     * Shows a notification for an incoming image message. The message must have an author, and the
     * conversation is used with a non-null id once the inbox lines are built.
     */
    @Override
    public void createImageMessageNotification(final Conversation conversation, final Message message) {
        Logger.debug(TAG, "handleIncomingMessage() -> Let's show an image notification");

        // Returns before the counter, the lists or any builder are touched, so disabled
        // notifications leave no trace in the message count. Sound and vibration still play, but
        // only while the app is in the foreground.
        if (!storageWrapper.enableNotifications()) {
            // only notify the notif sound and vibrate
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        String headsUp = "";

        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();
        final ContactMethod contactMethod = message.getAuthor();

        String authorName = "";
        if (contactMethod != null && !TextUtils.isEmpty(contactMethod.getDisplayString())) {
            authorName = contactMethod.getDisplayString();
        }

        String pushMessageFromServer = null;
        boolean valid = true;
        // The text is split at its first colon. If the part after it starts with "sent" or "null",
        // the text is treated as a server placeholder and the part before the colon is kept. For
        // example, "X: sent an image" gives pushMessageFromServer "X" and valid false.
        if (!TextUtils.isEmpty(message.getContent().getText()) && message.getContent().getText().contains(":")) {
            String message1 = message.getContent().getText().substring(message.getContent().getText().indexOf(":") + 1).trim();
            Logger.debug(TAG, "pushMessageFromServer " + message1);
            if (message1.startsWith("sent") || message1.startsWith("null")) {
                Logger.debug(TAG, "pushMessageFromServer valid false");
                pushMessageFromServer = message.getContent().getText().substring(0, message.getContent().getText().indexOf(":")).trim();
                valid = false;
            } else {
                Logger.debug(TAG, "pushMessageFromServer valid true");
            }
        }

        // Empty text uses the multimedia subtitle. Ordinary text is used as is. A placeholder
        // becomes "prefix " plus the multimedia subtitle, for example "X " plus the subtitle. If
        // the prefix is empty, as with ": sent", the raw text is kept.
        final String imageSubtitle;
        if (TextUtils.isEmpty(message.getContent().getText())) {
            imageSubtitle = getMultiMediaMessageSubtitle(message);
        } else {
            if (valid) {
                imageSubtitle = message.getContent().getText();
            } else {
                if (!TextUtils.isEmpty(pushMessageFromServer)) {
                    imageSubtitle = pushMessageFromServer.concat(" ").concat(getMultiMediaMessageSubtitle(message));
                } else {
                    imageSubtitle = message.getContent().getText();
                }
            }
        }

        Logger.debug(TAG, "imageSubtitle " + imageSubtitle);
        // Each call appends this subtitle to the shared static list. The car extender below
        // replays the whole list, not just this message.
        autoNotification.add(imageSubtitle);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_n);
        // On Android 8 and later, a notification posted to a channel id that does not exist is not
        // shown.
        builder.setChannelId("messages_channel_id");
        if (conversation != null) {
            if (conversation.getType() == 1) {
                builder.setContentTitle(TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == 2) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        builder.setContentText(imageSubtitle);
        // The light blinks 1500 ms on and 1500 ms off.
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));

        // Heads-up display needs high priority, and here it is set only on API 21+ and when the
        // user enabled it. Private visibility makes the secure lock screen show
        // publicVersionBuilder instead of the content.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (storageWrapper.isHeadsUpEnabled()) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
        }
        // An empty pattern means this notification adds no vibration of its own.
        builder.setVibrate(new long[]{});

        // numMessages is static, so the count is shared by every handler and keeps growing across
        // calls. It is pre-incremented, so the first notification after a reset shows 1. Both the
        // style choice and the image branch below depend on this value.
        builder.setNumber(++numMessages);

        // The lock screen shows this version. Its text is a fixed string so that the message
        // content stays hidden, while the title and count still match.
        final NotificationCompat.Builder publicVersionBuilder = new NotificationCompat.Builder(context);
        publicVersionBuilder.setSmallIcon(R.drawable.notification_n);
        publicVersionBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == 1) {
                publicVersionBuilder.setContentTitle(TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == 2) {
                publicVersionBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        publicVersionBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));

        // Html.fromHtml(...).toString() drops the bold markup, so the ticker gets plain text. With
        // a colon, the colon itself is dropped: "X: hi" becomes "X hi". Group chats replace the
        // prefix with authorName. Without a colon, " : " is inserted instead. Any other type, or a
        // null conversation, leaves headsUp empty.
        if (imageSubtitle.contains(":")) {
            Logger.debug(TAG, "pushMessageFromServer " + "contains");
            String contactNumber = imageSubtitle.substring(0, imageSubtitle.indexOf(":"));
            String messageText = imageSubtitle.substring(imageSubtitle.indexOf(":") + 1);
            if (conversation != null) {
                if (conversation.getType() == 1) {
                    headsUp = Html.fromHtml("<b>" + contactNumber + "</b>" + messageText).toString();
                } else if (conversation.getType() == 2) {
                    headsUp = Html.fromHtml("<b>" + authorName + "</b>" + messageText).toString();
                }
            }
        } else {
            Logger.debug(TAG, "pushMessageFromServer " + "not contains");
            if (conversation != null) {
                if (conversation.getType() == 1) {
                    headsUp = Html.fromHtml("<b>" + TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)) + "</b> : " + imageSubtitle).toString();
                } else if (conversation.getType() == 2) {
                    headsUp = Html.fromHtml("<b>" + authorName + "</b> : " + imageSubtitle).toString();
                }
            }
        }
        builder.setTicker(headsUp);

        Intent voiceReplyIntent = new Intent(context, WearableService.class);
        if (conversation != null) {
            voiceReplyIntent.putExtra(WearableService.CONVERSATION_ID, conversation.getId());
        }
        voiceReplyIntent.putExtra("extra_voice_reply", "extra_voice_reply");
        String authorDisplayName = "";
        if (conversation != null) {
            if (conversation.getType() == 1) {
                // For one-to-one chats, the fallback name is headsUp up to and including its first
                // colon. For example, "Title : hi" gives "Title :". With no colon, indexOf returns
                // -1, so the fallback becomes substring(0, 0), an empty string.
                authorDisplayName = TextUtil.getConversationTitle(conversation, headsUp.substring(0, headsUp.indexOf(":") + 1));
            } else if (conversation.getType() == 2) {
                authorDisplayName = authorName;
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // because intents that differ only in extras count as equal. Each call overwrites the
        // extras, so reply and read always target the most recent conversation id.
        PendingIntent messageReplyIntent = PendingIntent.getService(context, 0, voiceReplyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(authorDisplayName);

        // The same PendingIntent serves as both the reply action and the mark-as-read action.
        unreadConvBuilder.setReplyAction(messageReplyIntent, remoteInput)
                .setReadPendingIntent(messageReplyIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        // Every stored subtitle goes to the car unread conversation, trimmed to the text after its
        // first colon. A subtitle with no colon is kept whole, since indexOf returns -1 and
        // substring(0) is the entire string.
        synchronized (autoNotification) {
            for (Object autoNotify : autoNotification) {
                String autoNotifyMessage = autoNotify.toString();
                String substringMessage = autoNotifyMessage.substring(autoNotifyMessage.indexOf(":") + 1);
                Logger.debug(TAG, "createImageMessageNotification substringMessage " + substringMessage);
                unreadConvBuilder.addMessage(substringMessage);
            }
        }

        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        builder.setAutoCancel(true);
        // The same 9331 is passed to every avatar loader call below, so keep these values in step.
        builder.setDeleteIntent(buildDeleteIntent(9331));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        // notifMessage keeps one line per conversation id, and the newest heads-up text replaces
        // the old one. Hashtable rejects null keys and values, so conversation, its id and headsUp
        // must be non-null here.
        if (notifMessage != null) {
            if (notifMessage.containsKey(conversation.getId())) {
                notifMessage.remove(conversation.getId());
            }
            notifMessage.put(conversation.getId(), headsUp);

            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Moves events into the big view
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            Iterator iterator;
            // The lock is taken on the synchronizedSet wrapper for the whole iteration. Any other
            // code that walks this set must lock the same wrapper for the lock to mean anything.
            final Set set = Collections.synchronizedSet(notifMessage.entrySet());
            synchronized (set) {
                iterator = set.iterator();
                // With 1 to 5 messages, the inbox style lists one line per conversation. Iteration
                // order comes from the Hashtable, so line order is not chronological. Zero, or 6
                // and above, falls back to a single summary line with the count.
                if (numMessages > 0 && numMessages < 6) {

                    while (iterator.hasNext()) {
                        Map.Entry me = (Map.Entry) iterator.next();

                        if (me.getKey() != null) {
                            builder.setStyle(inboxStyle.addLine((CharSequence) me.getValue()));

                        }

                    }
                } else {
                    bigTextStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));

                    builder.setStyle(bigTextStyle);
                }

            }

            // A single message gets a big picture style carrying the image. With several messages,
            // an image only re-applies the inbox style with a count title. Both outcomes then hand
            // the same builder to an avatar loader.
            if (numMessages == 1) {

                imageLoaderService.getImageBitmapFromMessageForNotification(message, new ImageNotificationCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Logger.debug(TAG, "createImageMessageNotification onSuccess()" + (bitmap == null));
                        if (conversation.getType() == 1) {
                            bigPictureStyle.setBigContentTitle(TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
                        } else if (conversation.getType() == 2) {
                            bigPictureStyle.setBigContentTitle(context.getString(R.string.group_message));
                        }
                        bigPictureStyle.setSummaryText(imageSubtitle);
                        // A null bitmap counts as no picture, and the style chosen earlier stays
                        // in place.
                        if (bitmap != null) {
                            bigPictureStyle.bigPicture(bitmap);
                            builder.setStyle(bigPictureStyle);
                        }

                        // The avatar source is picked in a fixed order: contact, then persona,
                        // then the author's contact method. Group chats send both contact and
                        // persona through the persona-based group loader.
                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.debug(TAG, "createImageMessageNotification onFailure()");
                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }
                });
            } else {

                imageLoaderService.getImageBitmapFromMessageForNotification(message, new ImageNotificationCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Logger.debug(TAG, "createImageMessageNotification onSuccess()" + (bitmap == null));
                        // The title is filled in on every success, but the style is replaced only
                        // when a bitmap actually arrived.
                        inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                        if (bitmap != null) {
                            builder.setStyle(inboxStyle);
                        }

                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        Logger.debug(TAG, "createImageMessageNotification onFailure()");
                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }

                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, 9331, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, 9331, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, 9331, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }
                });

            }
            inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));

        }
        builder.setPublicVersion(publicVersionBuilder.build());

    }

}
