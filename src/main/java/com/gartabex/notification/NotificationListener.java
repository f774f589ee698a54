/*
 * Declares the callbacks that raise and dismiss notifications for text, image, audio, video and
 * unknown-media messages, missed and static calls, voicemail, earnings, delivery failures, joins,
 * and the fresh-install and logout reminders. NotificationHandlerWrapper extends this interface.
 */
package com.gartabex.notification;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Message;
import com.gartabex.data.NpConvoMessage;
import java.util.List;

public interface NotificationListener {

    void createTextMessageNotification(Conversation conversation, Message message);

    void createUnknownMediaMessageNotification(Conversation conversation, Message message);

    void createEarningNotification(String currencyString, double creditsEarned);

    void createImageMessageNotification(Conversation conversation, Message message);

    /**
     * Takes the whole list of failed messages at once. The matching clear method takes no
     * arguments.
     */
    void createDeliveryFailureNotification(List<Message> failedMessages);

    void clearDeliveryFailureNotification();

    void clearTextNotification();

    void clearUnknownNotifications();

    void clearMissedNotifications();

    void clearVoiceMailNotification();

    void clearCallingNotification();

    void createSimpleNotification(String message);

    void createJoinNotification(String message, String conversationId);

    void createAudioMessageNotification(Conversation conversation, Message message);

    void createVideoMessageNotification(Conversation conversation, Message message);

    /**
     * Receives both a voicemail URL and a local path, along with the call id, the conversation and
     * its conversation id.
     */
    void createVoiceMailNotification(Conversation conversation, ContactMethod contactMethod, String conversationId, String voicemailUrl, String voicemailPath, String callId);

    /**
     * Takes a ready-made sender display string and an NpConvoMessage instead of a Message, unlike
     * the other message callbacks.
     */
    void showNpConvoNotification(Conversation conversation, NpConvoMessage npConvoMessage, String senderDisplayString);

    void clearPreviousConversation();

    void createFreshInstallNotification();

    void clearFreshInstallNotification();

    void createLogoutNotification();

    void clearLogoutNotification();

    /**
     * numMissedCall is an int count, and entireNumber is a separate string passed beside the
     * ContactMethod. callStatus is a plain String.
     */
    void createMissedCallNotification(String callStatus, ContactMethod contactMethod, Conversation conversation,int numMissedCall,String entireNumber);

    void onShowNotification(Conversation conversation, Message message);

    void createStaticCallNotification(String conversationId, ContactMethod sender, GartaBexCall gartaBexCall);
}
