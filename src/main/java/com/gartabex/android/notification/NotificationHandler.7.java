package com.gartabex.android.notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import com.gartabex.android.R;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.VideoCallback;
import com.gartabex.android.services.PushVoiceNotesService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * This class is used to handle the creation of notifications.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

  public interface ImageNotificationCallback {
    void onSuccess(Bitmap bitmap);

    void onFailure();
  }

  public static final String TAG;

  public static int numMessages = 0;

  private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;

  private String previousConversationId = "";
  private Context context;
  private StorageWrapper storageWrapper;
  private RemoteInput remoteInput;
  private NotificationCompat.CarExtender carExtender;
  Hashtable<String, String> notifMessage = new Hashtable<String, String>();
  private ImageLoaderService imageLoaderService;

  /**
   * To know if the app is in foregrounded.
   */
  private boolean isForegrounded = false;

  private Random random;

  /**
   * Creates the notification for video message
   *
   * @param conversation Conversation used for the notification
   * @param message      Message used for the notification
   */
  @Override public void createVideoMessageNotification(final Conversation conversation, final Message message) {
    Logger.debug(TAG, "handleIncomingMessage() -> Let's show a video notification");
    // Both outcomes post the notification; only the boolean differs, telling sendNotif whether the
    // video download succeeded.
    imageLoaderService.getVideoFromMessage((MultiMediaMessage) message, new VideoCallback() {
      @Override public void onSuccess(File file, File thumbnail) {
        sendNotif(conversation, message, true);
      }

      @Override public void onFailure() {
        sendNotif(conversation, message, false);
      }
    });
  }

  @Override public void createVoiceMailNotification(final Conversation conversation, final ContactMethod contactMethod,
      final String conversationId, final String voicemailUrl, final String voicemailPath, final String callId) {
    Logger.debug(TAG, "handleIncomingMessage() -> Let's show an audio notification");

    // With notifications disabled, nothing is posted and the voicemail is never fetched; sound and
    // vibration still play, but only while the app is in the foreground.
    if (!storageWrapper.enableNotifications()) {
      if (isForegrounded) {
        playSoundAndVibrate();
      }
      return;
    }
    String tempConvId;

    // Without a conversation, an id is generated from a one-element list holding the caller's
    // contact method, so the call log still carries an id.
    if (conversation == null) {
      List<ContactMethod> authors = new ArrayList<ContactMethod>();
      authors.add(contactMethod);
      tempConvId = ConversationImpl.sortAndGenerateConversationId(authors);
    } else {
      tempConvId = conversation.getId();
    }

    final Contact contact = contactMethod.getContact();
    final Persona persona = contactMethod.getPersona();
    // This call log is built only to hand the voicemail URL and path to the loader; it is typed as
    // a missed call.
    VoiceMailCallLogImpl voiceMailCallLog =
        new VoiceMailCallLogImpl(tempConvId, CallLog.CallType.MISSED, 0L,
            ImageLoaderService.MultiMediaAssetType.VoiceMail.toString(), "audio/mp4", voicemailUrl, voicemailPath);
    imageLoaderService.getVoiceMail(voiceMailCallLog, new AudioCallBack() {
      @Override public void onSuccess(String voiceMailUrl, String path) {
        Logger.debug(TAG, "getVoiceMail() onSuccess");
        String title = context.getResources().getString(R.string.notification_voicemail_received);

        // Create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_n);
        builder.setChannelId("calling_channel_id");
        String displayString = contactMethod.getDisplayString();
        Logger.debug(TAG, "getVoiceMail() displayString " + displayString);
        // Restricted numbers get a localized label as the title instead of their raw display
        // string.
        if (RegexUtils.isRestrictedPhoneNumber(displayString)) {
          builder.setContentTitle(context.getResources().getString(R.string.restricted_caller));
        } else {
          builder.setContentTitle(displayString);
        }
        builder.setContentText(title);
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        // Heads-up fields are applied only on API 21 and later, and only if the user enabled them;
        // public visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= 21 && storageWrapper.isHeadsUpEnabled()) {
          builder.setPriority(NotificationCompat.PRIORITY_HIGH);
          builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
          builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        Logger.debug(TAG, "Special code for trying to play notifications from notification bar");
        Intent playVMIntent = new Intent(context, PushVoiceNotesService.class);
        playVMIntent.putExtra("com.gartabex.android.BUNDLE_INTENT_PATH", path);
        playVMIntent.putExtra("com.gartabex.android.VOICEMAIL_CALL_ID", callId);
        // Request code 0 with FLAG_UPDATE_CURRENT means every play action shares one
        // PendingIntent, so its path and call id extras are replaced by the latest voicemail's.
        PendingIntent pendingPlayVMIntent =
            PendingIntent.getService(context, 0, playVMIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.media_player_play, context.getResources().getString(R.string.play_voice_note),
            pendingPlayVMIntent);

        Intent intentCall = new Intent(context, DialerActivity.class);
        intentCall.putExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", contactMethod.getAddress());
        intentCall.putExtra("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", contactMethod.getDisplayString());
        PendingIntent pendingIntentCall =
            PendingIntent.getActivity(context, 3000, intentCall, PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(R.drawable.tab_calls_white_selected, context.getString(R.string.call_notification),
            pendingIntentCall);

        // The content intent is set only when the conversation is known; otherwise tapping the
        // body just dismisses the notification.
        if (conversation != null) {
          // Creates an intent for opening the call history of the other party
          TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
          // Adds the back stack for the Intent (but not the Intent itself)
          stackBuilder.addParentStack(HomeActivity.class);
          Intent intent = new Intent(context, ProfileCallHistoryActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("otherPartyAddress", contactMethod.getAddress());
          intent.putExtra("conversationId", conversation.getId());
          stackBuilder.addNextIntent(intent);

          // Gets a PendingIntent containing the entire back stack
          PendingIntent pendingIntentVmail = stackBuilder
              .getPendingIntent(random.nextInt(),
                  PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_ONE_SHOT);
          builder.setContentIntent(pendingIntentVmail);
        }

        // Sets the ticker text
        if (title.contains(":")) {
          builder.setTicker((Html.fromHtml("<b>" + title.substring(0, title.indexOf(":")) + "</b>" + title.substring(
              title.indexOf(":") + 1))));
        } else {
         builder.setTicker(Html.fromHtml(
             "<b>" + TextUtil.getConversationTitle(conversation, (context.getString(R.string.unknown_contact)))
             + "</b>" + " : " + title));
        }

        // An empty id is used when there is no conversation.
        String notificationId;
        if (conversation != null) {
          notificationId = conversation.getId();
        } else {
          notificationId = "";
        }

        // The avatar source is chosen in priority order: contact, then persona, then the bare
        // contact method. The same 1340 value is passed in both callbacks.
        if (contact != null) {
          Logger.debug(TAG, "createTextMessageNotification -> contact != null");
          loadContactAvatarForCallingNotification(contact, builder, 1340, notificationId);
        } else if (persona != null) {
          Logger.debug(TAG, "createTextMessageNotification -> persona != null");
          loadPersonaAvatarForCallingNotification(persona, builder, 1340, notificationId);
        } else if (contactMethod != null) {
          Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null");
          loadContactMethodAvatarForCallingNotification(contactMethod, builder, 1340,
              notificationId);
        } else {
          Logger.debug(TAG,
              "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
      }

      // On failure there is no play action, call action, content intent or heads-up priority, and
      // the title comes from the conversation rather than the caller's display string.
      @Override public void onFailure() {
        Logger.debug(TAG, "getVoiceMail() onfailure");
        String title = context.getResources().getString(R.string.notification_voicemail_received);
        // Create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_n);
        builder.setChannelId("calling_channel_id");
        builder.setContentTitle(TextUtil.getConversationTitle(conversation,
            context.getString(R.string.unknown_contact)));
        builder.setContentText(title);
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));

        // Sets the ticker text
        if (title.contains(":")) {
          builder.setTicker((Html.fromHtml("<b>" + title.substring(0, title.indexOf(":")) + "</b>" + title.substring(
              title.indexOf(":") + 1))));
        } else {
          builder.setTicker(Html.fromHtml(
              "<b>" + TextUtil.getConversationTitle(conversation, (context.getString(R.string.unknown_contact)))
                  + "</b>" + " : " + title));
        }

        String notificationId;
        if (conversation != null) {
          notificationId = conversation.getId();
        } else {
          notificationId = "";
        }

        if (contact != null) {
          Logger.debug(TAG, "createTextMessageNotification -> contact != null");
          loadContactAvatarForCallingNotification(contact, builder, 1340, notificationId);
        } else if (persona != null) {
          Logger.debug(TAG, "createTextMessageNotification -> persona != null");
          loadPersonaAvatarForCallingNotification(persona, builder, 1340, notificationId);
        } else if (contactMethod != null) {
          Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null");
          loadContactMethodAvatarForCallingNotification(contactMethod, builder, 1340,
              notificationId);
        } else {
          Logger.debug(TAG,
              "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
      }
    });
  }

  @Override public void showNpConvoNotification(Conversation conversation, NpConvoMessage npConvoMessage, String senderDisplayString) {
    // Every call to this method uses the same value, for both the delete intent and the avatar
    // loaders, whatever the conversation.
    int notificationId = 9331;
    final Contact contact = npConvoMessage.getAuthor().getContact();
    final Persona persona = npConvoMessage.getAuthor().getPersona();
    final ContactMethod contactMethod = npConvoMessage.getAuthor();

    final String notificationSubtitle;
    final String authorDisplay = senderDisplayString.concat(" : ");
    // An empty text body means an image, so a localized label is used. Otherwise the push message
    // wins over the body, e.g. sender "Bob" and push "hey" give "Bob : hey".
    if (TextUtils.isEmpty(npConvoMessage.getContent().getText())) {
      notificationSubtitle =
          authorDisplay.concat(context.getResources().getString(R.string.notification_image_received));
    } else if (TextUtils.isEmpty(npConvoMessage.getPushMessage())) {
      notificationSubtitle = authorDisplay.concat(npConvoMessage.getContent().getText());
    } else {
      notificationSubtitle = authorDisplay.concat(npConvoMessage.getPushMessage());
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setAutoCancel(true);
    builder.setSmallIcon(R.drawable.notification_n);
    builder.setChannelId("messages_channel_id");
    builder.setContentTitle(
        TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
    builder.setContentText(notificationSubtitle);
    builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
    builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));

    if (Build.VERSION.SDK_INT >= 21 && storageWrapper.isHeadsUpEnabled()) {
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
      builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    // An empty pattern is set explicitly, so this builder is given no vibration steps.
    builder.setVibrate(new long[] { });
    // This static counter is shared by all instances and grows on every call; nothing in this
    // method resets it.
    numMessages++;
    builder.setNumber(numMessages);
    NotificationCompat.Builder wearableMessagesBuilder = new NotificationCompat.Builder(context);
    wearableMessagesBuilder.setSmallIcon(R.drawable.notification_n);
    wearableMessagesBuilder.setNumber(numMessages);
    wearableMessagesBuilder.setContentTitle(
        TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
    wearableMessagesBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
    wearableMessagesBuilder.setTicker(notificationSubtitle);

    Intent intent = new Intent(context, WearableService.class);
    if (conversation != null) {
      intent.putExtra(WearableService.CONVERSATION_ID, conversation.getId());
    }
    intent.putExtra("extra_voice_reply", "extra_voice_reply");

    // Unlike the other title lookups, the subtitle is the fallback here, not the unknown-contact
    // label.
    String title = TextUtil.getConversationTitle(conversation, notificationSubtitle);
    // Reply and read actions share this PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT
    // means its conversation id extra is replaced by the most recent call's.
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // The field is reassigned on every call, so it always reflects the latest conversation.
    unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(title)
        .setReplyAction(pendingIntent, remoteInput)
        .setReadPendingIntent(pendingIntent)
        .setLatestTimestamp(System.currentTimeMillis());

    // carExtender is a shared field; its color and unread conversation are overwritten on each
    // call, so the last conversation shown wins.
    carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));

    builder.setAutoCancel(true);
    builder.setDeleteIntent(buildDeleteIntent(notificationId));
    builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

    // The map keeps only the newest subtitle per conversation id. Hashtable rejects null keys and
    // values, so the conversation id and subtitle must both be non-null.
    if (notifMessage != null) {
      if (notifMessage.containsKey(conversation.getId())) {
        notifMessage.remove(conversation.getId());
      }
      notifMessage.put(conversation.getId(), notificationSubtitle);

      final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

      final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
      // With an image URL, avatar loading waits for the bitmap callback. Without one, it starts
      // right away.
      if (!TextUtils.isEmpty(npConvoMessage.getImageUrl())) {
        imageLoaderService.getImageBitmapForNotification(npConvoMessage.getImageUrl(), "",
            new ImageNotificationCallback() {
          @Override public void onSuccess(Bitmap bitmap) {
            Logger.debug(TAG, "createImageMessageNotification onSuccess()" + (null == bitmap));
            bigPictureStyle.setBigContentTitle(
                TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
            bigPictureStyle.setSummaryText(notificationSubtitle);
            // A null bitmap leaves the builder's style unchanged; the title and summary are still
            // set on the unused picture style.
            if (bitmap != null) {
              bigPictureStyle.bigPicture(bitmap);
              builder.setStyle(bigPictureStyle);
            }

            // The same priority holds here as elsewhere: contact, then persona, then the author's
            // contact method.
            if (contact != null) {
              Logger.debug(TAG, "createImageMessageNotification -> contact != null");
              loadContactAvatarForMessageNotification(contact, builder, notificationId, conversation.getId(),
                  conversation, npConvoMessage);
            } else if (persona != null) {
              Logger.debug(TAG, "createImageMessageNotification -> persona != null");
              loadPersonaAvatarForMessageNotification(persona, builder, notificationId, conversation.getId(),
                  conversation, npConvoMessage);
            } else if (contactMethod != null) {
              Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
              loadContactMethodAvatarForMessageNotification(npConvoMessage.getAuthor(), builder, notificationId,
                  conversation.getId(), conversation, npConvoMessage);
            } else {
              Logger.debug(TAG,
                  "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
            }
          }

          // A failed image load still posts the notification, just without the big picture.
          @Override public void onFailure() {
            Logger.debug(TAG, "createImageMessageNotification onFailure()");
            if (contact != null) {
              Logger.debug(TAG, "createImageMessageNotification -> contact != null");
              loadContactAvatarForMessageNotification(contact, builder, notificationId, conversation.getId(),
                  conversation, npConvoMessage);
            } else if (persona != null) {
              Logger.debug(TAG, "createImageMessageNotification -> persona != null");
              loadPersonaAvatarForMessageNotification(persona, builder, notificationId, conversation.getId(),
                  conversation, npConvoMessage);
            } else if (contactMethod != null) {
              Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
              loadContactMethodAvatarForMessageNotification(npConvoMessage.getAuthor(), builder, notificationId,
                  conversation.getId(), conversation, npConvoMessage);
            } else {
              Logger.debug(TAG,
                  "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
            }
          }
        });
      } else {
        if (contact != null) {
          Logger.debug(TAG, "createImageMessageNotification -> contact != null");
          loadContactAvatarForMessageNotification(contact, builder, notificationId, conversation.getId(),
              conversation, npConvoMessage);
        } else if (persona != null) {
          Logger.debug(TAG, "createImageMessageNotification -> persona != null");
          loadPersonaAvatarForMessageNotification(persona, builder, notificationId, conversation.getId(),
              conversation, npConvoMessage);
        } else if (contactMethod != null) {
          Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
          loadContactMethodAvatarForMessageNotification(npConvoMessage.getAuthor(), builder, notificationId,
              conversation.getId(), conversation, npConvoMessage);
        } else {
          Logger.debug(TAG,
              "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
      }

    }
  }

  /**
   * Resets to the same empty string the field starts with.
   */
  @Override public void clearPreviousConversation() {
    previousConversationId = "";
  }
}
