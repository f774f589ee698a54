/*
 * Sends a reply typed into a notification's inline reply field and waits for the result.
 * onHandleIntent reads the text from the RemoteInput results and finds the conversation named by
 * the intent. It sends the text as a one-to-one or group message, marks the conversation read and
 * clears the text notification. Before sending it registers an inner listener, then blocks on a
 * shared lock for up to 10 seconds. The listener's success or failure callback sets a flag and
 * notifies the lock. On success the listener also ends a Firebase user action, raises a stored
 * counter and records a chatPost analytics event.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.Persona;
import com.gartabex.messaging.MessageListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DirectReplyService extends IntentService {
    /**
     * Key of the RemoteInput result that holds the reply text. It is also checked as an intent
     * extra before anything else runs.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    public static String CONVERSATION_ID= "extra_conversation_id";
    private String TAG = DirectReplyService.class.getSimpleName();
    /**
     * Monitor shared by onHandleIntent and the listener callbacks. Both the flag write and the
     * wait happen while holding it.
     */
    private final Object lock = new Object();

    public DirectReplyService() {
        super("DirectReplyService");
        Logger.debug(TAG, "DirectReplyService");
    }

    public DirectReplyService(String name) {
        super("DirectReplyService");
        Logger.debug(TAG, "DirectReplyService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty if the results bundle is missing, and empty text means nothing is sent.
        String messageToSend = "";
        boolean isMessageSent = false;

        Logger.debug(TAG, "intent.hasExtra(KEY_TEXT_REPLY): " + intent.hasExtra(KEY_TEXT_REPLY));

        // Without this extra the service returns before touching the API, so the notification is
        // left in place.
        if (!intent.hasExtra(KEY_TEXT_REPLY)) {
            return;
        }

        GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
        // A new listener is made for each intent, so its resultReceived flag starts false for each
        // reply.
        GartabexApiMessageListener gartabexApiMessageListener = new GartabexApiMessageListener(gartaBexAPI);
        // Get the direct reply string from remote results bundle input
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (intent.hasExtra(KEY_TEXT_REPLY)) {
            Logger.debug(TAG, "Sending reply from direct reply.");
            if (remoteInput != null) {
                messageToSend = remoteInput.getCharSequence(KEY_TEXT_REPLY).toString();
            }
        }

        Logger.debug(TAG, "message to send : " + messageToSend);

        if (intent.hasExtra(CONVERSATION_ID)) {
            String conversationId = intent.getStringExtra(CONVERSATION_ID);
            Logger.debug(TAG, "Received conversation ID: " + conversationId);
            // An empty id, or an unknown conversation below, returns early and also skips clearing
            // the notification.
            if (TextUtils.isEmpty(conversationId)) {
                return;
            }

            Conversation conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);

            if (conversation == null) {
                Logger.debug(TAG, "Conversation is null.");
                return;
            }

            if (!TextUtils.isEmpty(messageToSend) && conversation != null) {
                // Type 1 uses sendMessage and type 2 uses sendGroupMessage. For any other type
                // nothing is sent and isMessageSent stays false, yet the conversation is still
                // marked read. The listener is added before each send so a result reported during
                // the call is caught.
                if (conversation.getType() == 1) {
                    gartaBexAPI.getMessageService().addListener(gartabexApiMessageListener);
                    gartaBexAPI.getMessageService().sendMessage(conversation, messageToSend);
                    isMessageSent = true;
                } else if (conversation.getType() == 2) {
                    gartaBexAPI.getMessageService().addListener(gartabexApiMessageListener);
                    gartaBexAPI.getMessageService().sendGroupMessage(conversation, messageToSend);
                    isMessageSent = true;
                }
                markConversationAsRead(gartaBexAPI, conversation, conversationId);
            }
        }
        // Reached when no conversation id extra was given, or after the conversation was found.
        gartaBexAPI.getNotificationHandler().clearTextNotification();

        if (isMessageSent) {
            // An IntentService stops once onHandleIntent returns, so blocking here keeps the
            // process working while the send completes.
            // Wait for the send result before the service finishes, up to 10 seconds
            Logger.debug(TAG, "Before lock ");
            synchronized (lock) {
                try {
                    // The flag is read under the lock, so a callback that already fired is seen
                    // here and the wait is skipped. Without this check its notifyAll would already
                    // be spent and the thread would sleep the full 10 seconds.
                    if (!gartabexApiMessageListener.resultReceived) {
                        // Only the success and failure callbacks release this wait. A blocked
                        // message or a policy violation leaves it to time out after 10 seconds.
                        lock.wait(10000);
                    }
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
            }
            // Unregisters the listener when the wait timed out; after a callback it has already
            // removed itself.
            gartaBexAPI.getMessageService().removeListener(gartabexApiMessageListener);
            Logger.debug(TAG, "after lock ");
        }
    }

    /**
     * Listener registered for one reply. Of all the MessageListener callbacks, only send success
     * and send failure act, and a blocked message is only logged.
     */
    private class GartabexApiMessageListener implements MessageListener {

        private final GartaBexAPI gartaBexAPI;
        /**
         * Written only inside synchronized(lock), and read in onHandleIntent under the same lock.
         */
        private boolean resultReceived;

        private GartabexApiMessageListener(GartaBexAPI gartaBexAPI) {
            this.gartaBexAPI = gartaBexAPI;
        }

        @Override
        public void onSendMessageFailed(Conversation conversation, Message message, int errorCode) {
            // A failure records no analytics; it only unregisters the listener and releases the
            // waiting thread.
            gartaBexAPI.getMessageService().removeListener(this);
            // Release the thread waiting in onHandleIntent
            synchronized (lock) {
                resultReceived = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onUserMessageBlocked(Conversation conversation, Message message) {
            Logger.debug(TAG, "onUserMessageBlocked");
        }

        @Override
        public void onSendMessageSuccess(Conversation conversation, Message message, HashMap<String, String> bundle) {
            Logger.debug(TAG, "onSendMessageSuccess");
            //Log the deep linking event
            try {
                // Ends a Firebase user action with a deep-link URI built from the message id. Any
                // exception is caught and logged, so the counting, analytics and lock release
                // below still run.
                Action firebaseAction = new Action.Builder("SendAction")
                        .setObject("Send Message", String.format(Locale.US, "np://message/%s", message.getId()))
                        .build();

                FirebaseUserActions.getInstance().end(firebaseAction);
            } catch (Exception e){
                Logger.error(TAG, e);
            }

            // Counted on every success, even one reported without a conversation.
            gartaBexAPI.getStorage().increaseSuccessfulMessage();

            HashMap<String, Object> analyticsData = new HashMap<>();
            analyticsData.put("screenname", "DirectReply");
            // Replies sent from a notification are logged with a paid amount of zero.
            analyticsData.put("paidamount", 0f);

            if (conversation != null) {
                if (conversation.getId() != null) {
                    analyticsData.put("threadid", conversation.getId());
                }
                if(conversation.getContactMethods() != null){
                    Persona myPersona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                    // Later contact methods overwrite earlier ones under the same key. With two
                    // phone numbers, for example, only the second ends up in recipienttn.
                    for (ContactMethod contactMethod : conversation.getContactMethods()) {
                        if (contactMethod.getContactMethodType() != null) {
                            switch (contactMethod.getContactMethodType()) {
                                case JID:
                                    // A JID address is recorded as the recipient only if it
                                    // differs, ignoring case, from the current persona's own JID
                                    // address.
                                    if (!contactMethod.getAddress().equalsIgnoreCase(myPersona.getJidContactMethod().getAddress())) {
                                        analyticsData.put("recipient", contactMethod.getAddress());
                                    }
                                    break;
                                case PSTN_WORK:
                                case PSTN_HOME:
                                case PSTN_MOBILE:
                                case PSTN_OTHER:
                                case TPTN:
                                    Optional.ofNullable(contactMethod.getAddress())
                                            .ifPresent(address -> analyticsData.put("recipienttn", address));
                                    break;
                            }
                        }

                        if (contactMethod.getPersona() != null && contactMethod.getPersona().getId() != null
                                && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null
                                && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId() != null) {
                            // Persona ids are compared ignoring case. The user's own persona goes
                            // into personaid and any other persona into recipientpersona.
                            if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getId().equalsIgnoreCase(contactMethod.getPersona().getId())) {
                                analyticsData.put("personaid", contactMethod.getPersona().getId());
                            } else {
                                analyticsData.put("recipientpersona", contactMethod.getPersona().getId());
                            }
                        }
                    }
                }

                //Message Length is the number of characters for the message body
                if (message != null) {
                    MessageContent messageContent = message.getContent();
                    String messageId = message.getId();

                    if (messageContent != null) {
                        String messageContentCharacters = messageContent.getText();
                        if (messageId != null) {
                            analyticsData.put("messageid", messageId);
                        }
                        // messagelength is the character count of the text, so "hi there" gives 8;
                        // empty or missing text leaves it out. messagetype is "text" for every
                        // non-null message.
                        if (messageContentCharacters != null && messageContentCharacters.length() > 0) {
                            analyticsData.put("messagelength", messageContentCharacters.length());
                        }
                    }
                    analyticsData.put("messagetype", "text");
                }

                // The chatPost event below is sent only when the callback carries a conversation.
                Logger.debug("ChatPostGetAddress", "conversation chatposthashmap:" + analyticsData);

                //send the chat post event
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEventObjects("chatPost", analyticsData);

            }

            // Runs whether or not a conversation was present, then releases the waiting thread as
            // the failure path does.
            gartaBexAPI.getMessageService().removeListener(this);
            // Release the thread waiting in onHandleIntent
            synchronized (lock) {
                resultReceived = true;
                lock.notifyAll();
            }
        }

        /**
         * Policy violations and the remaining callbacks do nothing here, so they never release the
         * wait.
         */
        @Override
        public void onSendMessagePolicyViolation(Conversation conversation, Message message, int errorCode, String reason, String entitlementMissingCode) {

        }

        @Override
        public void onConversationAdded(Conversation conversation) {

        }

        @Override
        public void onConversationOpened(Conversation conversation) {

        }

        @Override
        public void onMessageReceived(Conversation conversation, Message message) {

        }

        @Override
        public void onConversationUpdated(Conversation conversation) {

        }

        @Override
        public void onConversationsListUpdated() {

        }

        @Override
        public void onConversationsDeletedResult(List<String> successfullyDeleted, List<String> unsuccessfullyDeleted) {

        }

        @Override
        public void onConversationTopicChanged(Conversation conversation, String topic) {

        }

        @Override
        public void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean typing) {

        }

        @Override
        public void onMessageUpdated(Conversation conversation, Message message) {

        }

        @Override
        public void onMembersAdded(Conversation conversation) {

        }

        @Override
        public void onMembersRemoved(Conversation conversation) {

        }

        @Override
        public void onMessagesFetched(Conversation conversation, List<Message> messages, int messagesStillDownloading) {

        }

        @Override
        public void onConversationTypeChanged(Conversation conversation, int conversationType) {

        }

        @Override
        public void onPersonaHasLeftConversation(Conversation conversation, Persona persona) {

        }

        @Override
        public void onSendGroupMessagePolicyViolation(Conversation conversation, Message message, int errorCode, List<String> addresses, String entitlementMissingNumbers) {

        }

        @Override
        public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String text, Conversation previousConversation, String topic, String mediaPath, List<String> addresses, int errorCode, String reason) {

        }

        @Override
        public void onNeedsTptn() {
        }

        @Override
        public void onTptnSuccessfullyAllocated() {
        }

        @Override
        public void onTptnFailed(int errorCode) {
        }
    }

    /**
     * Wraps the conversation in a one-element list for markConversationsRead, and uses
     * conversationId only in the log line. A null conversation or API makes it do nothing.
     */
    private void markConversationAsRead(GartaBexAPI gartaBexAPI, Conversation conversation, String conversationId) {
        if (conversation != null) {
            ArrayList<Conversation> conversationList = new ArrayList<>();
            conversationList.add(conversation);
            Logger.debug(TAG, "Marking conversation with conversation id:" + conversationId + " as read. Conversation: " + conversation);
            if (gartaBexAPI != null) {
                gartaBexAPI.getMessageService().markConversationsRead(conversationList, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
            }
        }
    }
}
