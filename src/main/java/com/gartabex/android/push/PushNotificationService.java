/*
 * Receives push payloads as intent extras, checks that each one is meant for the signed-in
 * persona, and turns it into a notification, an incoming-call screen, a balance refresh or a
 * stored message. onStartCommand handles join (300) and earning (200) pushes at once and passes
 * every other typed push to handleMessageIntent, which posts to the main thread, starts a single
 * login attempt when nobody is signed in, and appends the Bundle to the shared unhandledMessages
 * queue. handleIncomingMessage picks a branch by numeric push type range. A branch that cannot yet
 * resolve the author leaves the push queued, while a finished branch calls
 * markMessageHandledAndContinue, which removes it and handles the next head or stops the service
 * once the queue is empty. The login, contacts and conversation-refresh listeners restart that
 * chain when the missing user, contact or group conversation becomes available.
 */
package com.gartabex.android.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.ConversationUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.MessageImpl;
import com.gartabex.data.impl.MultiMediaMessageImpl;
import com.gartabex.messaging.MessageServicePushNotificationListener;
import com.gartabex.messaging.impl.GartabexMessageFactory;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.RegexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that handles incoming push notifications (messages, calls, earnings and join notifications).
 */
public class PushNotificationService extends Service {

    public static final String TAG = PushNotificationService.class.getName();

    // different push types
    private static final int PUSH_TYPE_TEXT_MESSAGE = 0;
    /**
     * getMessageType and getMimeTypeFromPushType switch on these constants and also on a bare 7.
     * PUSH_TYPE_CUSTOM_MESSAGE appears in neither switch, so a 6 gets null and "". Other ranges
     * are handled as literals further down: 100–199 call events, 200 earnings, 300–399 join-type
     * pushes, and 400–499 and 500–599 further message kinds.
     */
    private static final int PUSH_TYPE_PICTURE_MESSAGE = 1;
    private static final int PUSH_TYPE_AUDIO_MESSAGE = 2;
    private static final int PUSH_TYPE_VIDEO_MESSAGE = 3;
    private static final int PUSH_TYPE_GIF_MESSAGE = 4;
    private static final int PUSH_TYPE_STICKER_MESSAGE = 5;
    private static final int PUSH_TYPE_CUSTOM_MESSAGE = 6;

    // notification keys
    private static final String PUSH_MESSAGE_KEY_SOUND = "sound";
    /**
     * Keys of the push Bundle. Every value is read with getString except "tj", which may also
     * arrive as a string ArrayList. "fj" here and PUSH_CALLING_FROM_JID below name the same key,
     * so a call's caller JID and a message's sender JID come from the same entry.
     */
    private static final String PUSH_MESSAGE_KEY_BADGE = "badge";
    private static final String PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME = "fdn";
    private static final String PUSH_MESSAGE_KEY_FROM_JID = "fj";
    private static final String PUSH_MESSAGE_KEY_TO_JID = "tj";
    private static final String PUSH_MESSAGE_KEY_MESSAGE_ID = "mid";
    private static final String PUSH_MESSAGE_KEY_CONVERSATION_ID = "cid";
    private static final String PUSH_MESSAGE_KEY_TIMESTAMP = "ts";
    private static final String PUSH_MESSAGE_KEY_BODY = "body";
    private static final String PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY = "mk";
    private static final String PUSH_MESSAGE_KEY_PUSH_TYPE = "pt";
    private static final String PUSH_MESSAGE_KEY_SMS_URL = "smsurl";
    private static final String PUSH_MESSAGE_KEY_MEDIA_CONTENT = "mc";
    private static final String PUSH_MESSAGE_KEY_THUMBNAIL = "th";
    private static final String PUSH_MESSAGE_KEY_GAME_ID = "gid";
    private static final String PUSH_MESSAGE_KEY_GAME_SESSION_ID = "sid";
    /**
     * Amount field of a 200 earning push. It is parsed with Double.valueOf, so a non-numeric value
     * throws NumberFormatException.
     */
    private static final String CREDIT_EARNED_FIELD = "amt";
    /**
     * Call push keys. The caller is taken from "fj" when that key is present and from "fn"
     * otherwise. "pid" and "ch" are passed unchanged to the calling service for an incoming call,
     * and "cr" is only read into a local.
     */
    private static final String PUSH_CALLING_FROM_NUMBER = "fn";
    private static final String PUSH_CALLING_FROM_JID = "fj";
    private static final String PUSH_CALLING_PICKUP_ID = "pid";
    private static final String PUSH_CALLING_CALL_HOST = "ch";
    private static final String PUSH_CALLING_CALLING_RATE = "cr";

    /**
     * Incoming call dismiss duration is 40 secs for ringing and 10 secs for a tick for timer.
     */
    private final static long RINGING_TIMEOUT = 40000;
    /**
     * onTick only writes a log line. onFinish calls dismissCall with the caller address captured
     * when the timer was built.
     */
    private final static long RINGING_TICK = 10000;

    /**
     * intent filter
     */
    public static final String INTENT_FILTER = "com.gartabex.android.CALL_PICKED_UP";

    /**
     * Set from the application in onCreate and read again from the application context on every
     * handleMessageIntent run. Apart from a few checks, the handlers dereference it directly, so
     * they rely on it having been set by one of those two places.
     */
    private GartaBexAPI gartabexAPI;

    // handler implementations to run on the UI thread
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     *  a list of unhandled messages
     *  - will include all type of messages
     */
    private final List<Bundle> unhandledMessages = new CopyOnWriteArrayList<Bundle>();

    // checker to prevent multiple login calls
    private boolean isLoginCalled = false;

    /**
     * Non-null only while an incoming call is ringing. It is created together with the
     * registration of broadcastReceiver, and dismissCall or the receiver itself undoes both, so at
     * most one ring timeout runs at a time.
     */
    private CountDownTimer countDownTimer = null;

    // broadcast receiver
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Runs when a local broadcast with the INTENT_FILTER action arrives. Cancelling first
        // keeps onFinish from dismissing a call that was already answered. The receiver then
        // removes itself, because the incoming-call branch registers it again each time it creates
        // a new timer.
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "call picked up " + GeneralUtil.showIntentData(intent));
            
            if(countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
            	
            // cancel the call timer and stop listening
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
        }
    };

    // GartaBexAPI authentication + message listeners
    private MessageServicePushNotificationListener messageServicePushNotificationListener = new MessageServicePushNotificationListener() {

        // Called by the message service for a conversation that handleToJidArrayList asked it to
        // refresh, with that push's Bundle as messageContent. The work is posted to the main
        // looper so it runs on the same thread as the handleMessageIntent runnable and the other
        // queue operations.
        @Override
        public void onConversationRefreshed(final String conversationID, final Object messageContent) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    Logger.debug(TAG, "onConversationRefreshed() -> unhandled messages size:" + unhandledMessages.size() + " , conversationID: " + conversationID + ", messageContent: " + messageContent);
                    // Only Bundle payloads are handled, matching what handleToJidArrayList passes
                    // to refreshMessagesWithConversationId. The group message is shown before the
                    // push leaves the queue, so the next queued push is handled only after it.
                    if (!TextUtils.isEmpty(conversationID) && messageContent != null && messageContent instanceof Bundle) {
                        // The conversation may be null. handleMessageWithMultiRecipient then shows
                        // nothing, but the push is still removed from the queue below.
                        Conversation conversation =  gartabexAPI.getMessageService().findConversationById(conversationID);
                        if(messageContent instanceof Bundle)
                            handleMessageWithMultiRecipient(conversationID, conversation, (Bundle) messageContent);
                        markMessageHandledAndContinue((Bundle) messageContent);
                    }
                }
            });
        }
    };

    // contacts listener
    ContactsListener contactsListener = new ContactsListener() {

        // Only onContactUpdated and onContactsLoaded act on the queue. The remaining callbacks are
        // required by the interface and do nothing.
        @Override
        public void onSearchFinished(Persona persona, ContactMethod contactMethod) {}

        @Override
        public void onFavoritesUpdated() {}

        @Override
        public void onContactsUpdated(List<Contact> updatedContacts) {}

        // Retries the first queued push whose "fj" equals the updated contact's JID address
        // exactly, case included, and passes the contact along. The handler then uses that
        // contact's JID method as author and skips the author-unknown re-queue check, which needs
        // a null contact. Only one push is retried per update; later pushes from the same sender
        // are reached through the markMessageHandledAndContinue chain, without the contact.
        @Override
        public void onContactUpdated(Contact contact) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removals made during handling
            // do not throw ConcurrentModificationException.
            for (Bundle messageContent : unhandledMessages) {
                if (!TextUtils.isEmpty(messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID)) && contact != null) {
                    if (contact.getJidContactMethod() != null && !TextUtils.isEmpty(contact.getJidContactMethod().getAddress()) && !TextUtils.isEmpty(messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID))) {
                        if (contact.getJidContactMethod().getAddress().equals(messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID))) {
                            Logger.debug(TAG, "onContactUpdated() -> found message content for unhandled message");
                            handleIncomingMessage(messageContent, contact);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onContactMethodUpdated(ContactMethod contactMethod) {
        }

        @Override
        public void onFavoritesContactsLoaded(List<ContactMethod> favorites) {
        }

        @Override
        public void onFrequentPeopleLoaded(List<ContactMethod> topPeople) {
        }

        @Override
        public void onPersonasLoaded(List<Persona> personas) {
        }

        // Retries every queued push, without a contact, once all contacts are loaded. The loop
        // walks a snapshot while each handled push also starts markMessageHandledAndContinue on
        // the live queue. The contains check skips snapshot entries that this chain has already
        // removed.
        @Override
        public void onContactsLoaded(List<Contact> contacts) {
            Logger.debug(TAG, "onContactsLoaded() -> all contacts LOADED");
            for (Bundle messageContent : unhandledMessages) {
                if (!unhandledMessages.contains(messageContent)) {
                    continue;
                }
                Logger.debug(TAG, "onContactUpdated() -> found message content for unhandled message");
                handleIncomingMessage(messageContent);
            }
        }

        @Override
        public void onContactMatchCompleted(Contact contact) {
        }

        @Override
        public void onContactsMatchCompleted() {
        }
    };

    // authentication listener
    AuthenticationListener authListener = new AuthenticationListener() {

        @Override
        public void onRegistrationSuccess() {
        }

        @Override
        public void onRegistrationFailed(int notificationId, int errorCode) {
        }

        // Only the queue head is handled here, and the rest follow one by one through
        // markMessageHandledAndContinue. A head that is put back in the queue stops the chain
        // until a contacts callback retries it.
        @Override
        public void onLoginSuccess(User user, boolean connected, boolean connectingToXmpp) {
            Logger.debug(TAG, "onLoginSuccess() -> unhandled messages size:" + unhandledMessages.size());
            if (unhandledMessages.size() > 0) {
                handleIncomingMessage(unhandledMessages.get(0));
            }
        }

        @Override
        public void onLoginFailed(int notificationId, int errorCode) {
        }

        @Override
        public void onLoggedOut(User user, int reasonCode) {
        }
    };

    public PushNotificationService() {
    }

    /**
     * The service is only started, never bound, and any bind attempt gets
     * UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "NotificationService -> onBind");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * If the application yields no API, nothing is registered and gartabexAPI stays null until
     * handleMessageIntent reads it again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "NotificationService -> onCreate()");
        if (getApplication() != null) {
            gartabexAPI = ((GartaBexApplication) getApplication()).getGartaBexAPI();

            if (gartabexAPI != null) {
                // The contacts callbacks retry queued pushes, and the push-refresh listener
                // completes group messages. onDestroy removes both again.
                gartabexAPI.getContactsService().registerContactsListener(contactsListener);
                gartabexAPI.getMessageService().addMessageServicePushNotificationServiceListener(messageServicePushNotificationListener);
            }
        }
    }

    /**
     * The authentication listener is unregistered only after handleMessageIntent started a login,
     * since that is the only place that sets isLoginCalled and registers it. The other two
     * listeners are removed unconditionally, which requires gartabexAPI to be non-null here.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "NotificationService -> onDestroy()");
        if (isLoginCalled) {
            Logger.debug(TAG, "onDestroy() -> unRegisterAuthenticationListener");
            gartabexAPI.getUserService().unRegisterAuthenticationListener(authListener);
        }

        Logger.debug(TAG, "onDestroy() -> unregisterContactsListener");
        gartabexAPI.getContactsService().unregisterContactsListener(contactsListener);
        gartabexAPI.getMessageService().removeMessageServicePushNotificationServiceListener(messageServicePushNotificationListener);

        super.onDestroy();
    }

    /**
     * Entry point for each push delivered by the wakeful receiver. Empty extras and pushes for a
     * different recipient are dropped. Typed pushes split into join (300, handled immediately),
     * earning (200) and everything else, which goes through the queue via handleMessageIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras skips all handling, including the wake lock release at
        // the end.
        if (intent != null && intent.getExtras() != null) {
            Logger.debug(TAG, "onStartCommand");
            final Bundle extras = intent.getExtras();

            // ignore pushes carrying the "_ab" key
            if (extras != null && !extras.isEmpty() && extras.get("_ab") == null) {
                Logger.debug(TAG, "NotificationService -> onHandleIntent() Received: " + extras.toString());

                // Checked before the type is read. checkCorrectRecipient returns false while
                // nobody is signed in, so such pushes are dropped here too, and the wake lock is
                // released before the early return because the release at the end is skipped.
                if (!checkCorrectRecipient(extras)) {
                    Logger.debug(TAG, "Received a push notification that are not for the current logged user.");
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return super.onStartCommand(intent, flags, startId);
                }

                if (extras.containsKey(PUSH_MESSAGE_KEY_PUSH_TYPE)) {
                	// Parsed with 0 supplied as the default. A missing or unparsable "pt"
                	// therefore takes the same path as a text message.
                	int pushMessageType = GeneralUtil.parseInteger(extras.getString(PUSH_MESSAGE_KEY_PUSH_TYPE), 0);
                	
                    /**
                     * Join push: refresh the matchables and show the join notification.
                     */
                	if(pushMessageType == 300 && gartabexAPI.getUserService().isLoggedIn() && gartabexAPI.getUserService().getLoggedInUser() != null) {
                		// A 300 push is refreshed and handled immediately without entering the
                		// queue. If the signed-in user object is not available, the condition
                		// fails and the push falls through to handleMessageIntent, where it is
                		// queued.
                		gartabexAPI.getContactsService().refreshMatchabelesFromPush(gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                		handleIncomingMessage(intent.getExtras());
                	} else if(pushMessageType == 200) {
                        /**
                         * Check if a credit was earned push type 200
                         */
                        // message
                        Logger.debug(TAG, "Earning push type detected, message content: " + extras);
                        // parse the push type
                        if (gartabexAPI != null && gartabexAPI.getUserService()!= null && gartabexAPI.getUserService().isLoggedIn()) {
                        	// refresh user's balance everytime we get a call earning push
                            gartabexAPI.getUserService().refreshUserBalance();
                        }
                        // Empty when there is no signed-in user or no currency type. In that case
                        // no earning notification appears, even though the balance refresh above
                        // has already run. Example: "amt" = "2.50" with a currency code that
                        // Currency knows gives a notification with that code's symbol and 2.5.
                        String currencySymbol = getCurrencyOfLoggedInUser();
                        if(extras.containsKey(CREDIT_EARNED_FIELD) && !currencySymbol.isEmpty()) {
                        	// Double.valueOf throws NumberFormatException for a non-numeric "amt".
                        	double earnedAmount = Double.valueOf(extras.getString(CREDIT_EARNED_FIELD)).doubleValue();
                        	Logger.debug(TAG,"Earning Push now lets Create a notification, currencySymbol: "+ currencySymbol + ", earnedAmount: " + earnedAmount);
                        	gartabexAPI.getNotificationHandler().createEarningNotification(currencySymbol, earnedAmount);
                        }
                        
                    } else {
                        // message
                        handleMessageIntent(intent);
                    }
                } else {
                    // A push without "pt" is not handled at all. Only the message-service
                    // connection state is logged.
                    Logger.debug("NotificationService -> onHandleIntent()", "aborting displaying notification since the xmpp is connected " + gartabexAPI.getMessageService().isConnected());
                }
            }

            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param extras Verify that this is a push notification for the current logged in user otherwise don't show notification.
     * @return whether the push is meant for the logged in user
     */
    private boolean checkCorrectRecipient(Bundle extras) {
        // Rules, checked case by case. The result is false when there is no API or nobody is
        // signed in, and true when "tj" is absent. For a string "tj" (bracket-list or plain) or an
        // ArrayList, a single entry must equal the current persona's JID ignoring case, while two
        // or more entries are accepted without checking whether the persona is among them. An
        // empty string, an empty list or any other value type gives false.
        boolean isCorrectRecipient = false;
        if(gartabexAPI != null    && gartabexAPI.getUserService().isLoggedIn()) {
            if (extras.containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
                if(extras.get(PUSH_MESSAGE_KEY_TO_JID) instanceof String) {
                    Logger.debug(TAG, "checkCorrectRecipient extras.get(PUSH_MESSAGE_KEY_TO_JID) instanceof String");
                    String toJidRawString = extras.getString(PUSH_MESSAGE_KEY_TO_JID);
                    if(!TextUtils.isEmpty(toJidRawString)){
                        if (toJidRawString.startsWith("[") && toJidRawString.endsWith("]")) {
                            // Example: "[a@x,b@x]" becomes two entries and is accepted; "[a@x]"
                            // becomes one entry and is compared. Entries are not trimmed, so "[
                            // a@x]" would not match. "[]" becomes one empty entry, which is
                            // rejected.
                            String[] toJidArray = toJidRawString.replace("[","").replace("]","").split(",");
                            Logger.debug(TAG, "checkCorrectRecipient toJidArray: " + Arrays.toString(toJidArray) + ", toJidArray.length: " + toJidArray.length);
                            if(toJidArray != null && toJidArray.length > 0){
                                if(toJidArray.length == 1){
                                    if(!TextUtils.isEmpty(toJidArray[0]) && toJidArray[0].equalsIgnoreCase(gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())){
                                        isCorrectRecipient = true;
                                    }
                                } else {
                                    isCorrectRecipient = true;
                                }
                            }
                        } else {
                            Logger.debug(TAG, "checkCorrectRecipient is not an array, toJidRawString: " + toJidRawString);
                            if(!TextUtils.isEmpty(toJidRawString) && toJidRawString.equalsIgnoreCase(gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())){
                                isCorrectRecipient = true;
                            }
                        }
                    }
                } else if(extras.get(PUSH_MESSAGE_KEY_TO_JID) instanceof ArrayList) {
                    // The single entry of the list is compared the same way as the string form
                    // above.
                    ArrayList toList = extras.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID);
                    Logger.debug(TAG, "checkCorrectRecipient toList: " + toList + ", toList.size(): " + toList.size());
                    if(toList != null && toList.size() > 0){
                        if(toList.size() == 1){
                            if(!TextUtils.isEmpty((String)toList.get(0)) && ((String)toList.get(0)).equalsIgnoreCase(gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())){
                                isCorrectRecipient = true;
                            }
                        } else{
                            isCorrectRecipient = true;
                        }
                    }
                }
            } else {
                isCorrectRecipient = true;
            }
        } else {
            return false;
        }
        Logger.debug(TAG, "checkCorrectRecipient isCorrectRecipient: "+ isCorrectRecipient);
        return isCorrectRecipient;
    }

    /**
     * Post a runnable to set the message in queue and check if the user is already logged before handling it.
     *
     * @param intent
     */
    private void handleMessageIntent(final Intent intent) {
        // Runs on the main looper. With no signed-in user, the first call starts
        // loginWithPreviousPersona and registers authListener only if that call returns true.
        // isLoginCalled is never cleared in this class, so later pushes just wait in the queue.
        // With a signed-in user the push is queued and handled immediately; otherwise it stays
        // queued until onLoginSuccess or a contacts callback picks it up.
        new Handler(getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Re-read on every run, which replaces a null value left by onCreate.
                gartabexAPI = ((GartaBexApplication) getApplicationContext()).getGartaBexAPI();
                if (gartabexAPI != null ) {
                    if (gartabexAPI.getUserService().getLoggedInUser() == null && !isLoginCalled) {
                        isLoginCalled = true;
                        if (gartabexAPI.getUserService().loginWithPreviousPersona()) {
                            gartabexAPI.getUserService().registerAuthenticationListener(authListener);
                        }
                        // Queued before any login result arrives, so onLoginSuccess finds it at
                        // the head of the queue.
                        addMessageToQueue(intent.getExtras(), false);
                    } else if (gartabexAPI.getUserService().getLoggedInUser() == null) {
                        addMessageToQueue(intent.getExtras(), false);
                    } else {
                        addMessageToQueue(intent.getExtras(), true);
                    }
                } else {
                    addMessageToQueue(intent.getExtras(), false);
                }
            }
        });

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Determine what type of message the user has received and handle it.
     *
     * @param messageContent
     */
    private void handleIncomingMessage(final Bundle messageContent) {
        // A null contact makes every branch look up the author by JID or phone, so a push whose
        // author is still unknown may go back into the queue.
        handleIncomingMessage(messageContent, null);
    }

    /**
     * Determine type of message the user has received and handle it.
     *
     * @param messageContent
     * @param contact
     */
    private void handleIncomingMessage(final Bundle messageContent, final Contact contact) {

        // Chooses a branch by the numeric "pt": 300–399 join-type and 100–199 call events. Only
        // when validateMessageNotificationContent passes: 0–99 chat, then 400–499 and 500–599.
        // Everything else goes to showUnsupportedMedia. A completed branch ends in
        // markMessageHandledAndContinue. A branch that re-queues the push, returns for lack of an
        // author contact method, or (for call and 0–99 pushes) finds nobody signed in skips that
        // call, so the chain stops and the push waits for a listener.
        Logger.debug(TAG, "validateMessageNotificationContent(messageContent) -> " + validateMessageNotificationContent(messageContent));
        final int pushMessageType;

        int parseIntegerToDetermineTypeOfMessage;
        String tempBadge;
        String tempSound;
        String tempFromJid = "";
        String tempBody = "";
        String tempMediaContent;
        String tempMediaURL;
        String tempFromDisplayName = "";
        String tempMediaThumbnailURL;
        String tempMediaDecryptionKey;
        String tempMessageId = "";
        String tempToJid = "";
        String tempConversationID = "";

        parseIntegerToDetermineTypeOfMessage = GeneralUtil.parseInteger(messageContent.getString(PUSH_MESSAGE_KEY_PUSH_TYPE), 0);
        pushMessageType = parseIntegerToDetermineTypeOfMessage;

        // The from, to and body values default to "", so the 400–599 branches test an empty string
        // rather than null when a key is absent.
        if (messageContent.containsKey(PUSH_MESSAGE_KEY_BADGE)) {
            tempBadge = messageContent.getString(PUSH_MESSAGE_KEY_BADGE);
        }
        if (messageContent.containsKey(PUSH_MESSAGE_KEY_SOUND)) {
            tempSound = messageContent.getString(PUSH_MESSAGE_KEY_SOUND);
        }
        if (messageContent.containsKey(PUSH_MESSAGE_KEY_FROM_JID)) {
            tempFromJid = messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT)) {
            tempMediaURL = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME)) {
            tempFromDisplayName = messageContent.getString(PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_THUMBNAIL)) {
            tempMediaThumbnailURL = messageContent.getString(PUSH_MESSAGE_KEY_THUMBNAIL);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)) {
            tempMediaDecryptionKey = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID)) {
            tempMessageId = messageContent.getString(PUSH_MESSAGE_KEY_MESSAGE_ID);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
            // When "tj" holds an ArrayList, Bundle.getString returns null for the type mismatch.
            // List-form recipients therefore count as an empty tempToJid in the later checks.
            tempToJid = messageContent.getString(PUSH_MESSAGE_KEY_TO_JID);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
            tempToJid = messageContent.getString(PUSH_MESSAGE_KEY_TO_JID);
        }

        if (messageContent.containsKey(PUSH_MESSAGE_KEY_BODY)) {
            tempBody = messageContent.getString(PUSH_MESSAGE_KEY_BODY);
        }

        // join notifications and other 3xx pushes
        if (pushMessageType >= 300 && pushMessageType <= 399) {

            // Both fields fall back to "" when absent and are passed unchanged to the join
            // notification.
            String actionCaption = messageContent.containsKey(PUSH_MESSAGE_KEY_BODY) ? messageContent.getString(PUSH_MESSAGE_KEY_BODY) : "";
            String conversationId = messageContent.containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID) ? messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID) : "";

            switch (pushMessageType) {

                case 300:
                    gartabexAPI.getNotificationHandler().createJoinNotification(actionCaption, conversationId);
                    break;

                default:
                    // Codes 301 to 399 are shown as unsupported media. Whatever the code, the push
                    // is dequeued right after the switch.
                    showUnsupportedMedia(messageContent, contact);
                    break;
            }
            markMessageHandledAndContinue(messageContent);
        } else if (pushMessageType >= 100 && pushMessageType <= 199) {

            // For call pushes the body carries the name shown to the user, not message text.
            String callDisplayName = messageContent.getString(PUSH_MESSAGE_KEY_BODY);
            // Uses "fj" when present; "fn" is used only when that key is missing.
            String callingFromNumber = messageContent.getString( messageContent.containsKey(PUSH_CALLING_FROM_JID) ? PUSH_CALLING_FROM_JID : PUSH_CALLING_FROM_NUMBER );
            boolean isRestrictedPhoneNumber = false;
            // A bare number becomes an SMS-domain JID when "fn" is non-empty. Example: "fn" =
            // "15551234567" with no "fj" gives "15551234567@" followed by the SMS domain.
            if(!JidUtil.isJid(callingFromNumber) && (messageContent.containsKey(PUSH_CALLING_FROM_NUMBER) && !TextUtils.isEmpty(messageContent.getString(PUSH_CALLING_FROM_NUMBER)))){
                callingFromNumber = callingFromNumber.concat("@").concat("sms.gartabex.com");
            }

            // A restricted number, judged on the first part of the split address, is normalised to
            // a "+"-prefixed SMS-domain JID. It is later shown under the restricted_caller string
            // instead of the body name, and it bypasses the re-queue for unknown callers.
            if(RegexUtils.isRestrictedPhoneNumber(JidUtil.verifyAndSplitJid(callingFromNumber)[0])){
                isRestrictedPhoneNumber = true;
                if(!callingFromNumber.startsWith("+")){
                    callingFromNumber = "+".concat(callingFromNumber);
                }
                if(!JidUtil.isJid(callingFromNumber)){
                    callingFromNumber = callingFromNumber.concat("@").concat("sms.gartabex.com");
                }
            }

            Logger.debug(TAG, "calling from number: " + callingFromNumber);
            final String callRate =  messageContent.getString(PUSH_CALLING_CALLING_RATE);
            final String callingFromDisplayName =  messageContent.getString(PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME);
            final String pickupId =  messageContent.getString(PUSH_CALLING_PICKUP_ID);
            final String callHost =  messageContent.getString(PUSH_CALLING_CALL_HOST);
            // With nobody signed in, no call branch runs, and the push is neither dequeued nor
            // re-queued.
            if(gartabexAPI.getUserService().getLoggedInUser() != null) {
                //Incoming call notification
                if (pushMessageType == 100 && validateIncomingCallNotificationContent(messageContent)) {
                    int pushType = gartabexAPI.getStorage().getPushType();
                    // The incoming call is shown only when the stored push type is 2. With any
                    // other value this push is removed from the queue without being shown.
                    if (pushType == 2){

                        // When the body is itself a phone number that matches a stored contact
                        // method, that method's display string replaces it.
                        if(PhoneUtils.isValidPhoneNumber(callDisplayName)){
                            ContactMethod contactMethodFromPhone = gartabexAPI.getContactsService().getContactMethodFromPhone(callDisplayName);
                            if(contactMethodFromPhone != null){
                                callDisplayName = contactMethodFromPhone.getDisplayString();
                            }
                        }
                        /*
                         * Only show the incoming call UI on a fast connection.
                         */
                        if(gartabexAPI.getNetworkMonitor().isFastConnection()){
                            // The call UI receives the normalised address, the current time as the
                            // call start, and "pid" and "ch" unchanged.
                            gartabexAPI.getCallingService().onIncomingCall(GartaBexCall.CallState.INCOMING, callingFromNumber,
                                    isRestrictedPhoneNumber ? getResources().getString(R.string.restricted_caller) : callDisplayName,
                                    System.currentTimeMillis(), pickupId, callHost);


                            /**If a call is not answered for several seconds is dismiss automatically.
                             *  This call onfinish function will dismiss the dialog automatically.
                             */

                            if(countDownTimer == null) {
                                // callingFromNumber is reassigned earlier, so the anonymous timer
                                // needs this final copy to capture it.
                                final String finalCallingFromNumber = callingFromNumber;
                                // A timer is built only when none is running. A second incoming
                                // call during ringing shows its UI but keeps the first call's
                                // timeout and address.
                                countDownTimer = new CountDownTimer(PushNotificationService.RINGING_TIMEOUT, PushNotificationService.RINGING_TICK) {
                                    public void onTick(long millisUntilFinished) {
                                        Logger.debug(TAG,"onTick");
                                    }
                                    public void onFinish() {
                                        Logger.debug(TAG,"onfinish");
                                        dismissCall(finalCallingFromNumber);
                                    }
                                };
                                // The receiver is registered only together with a new timer, so a
                                // pickup broadcast always finds this timer to cancel.
                                countDownTimer.start();
                                //broadcast intent
                                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter(INTENT_FILTER));
                            }
                        }else{
                            // On a slow connection no call UI or timer is started; only a
                            // low-connectivity notification names the caller.
                            gartabexAPI.getNotificationHandler().createLowConnectivityCallNotification(callDisplayName);
                        }
                        // The push is dequeued after either the call UI or the low-connectivity
                        // notice.
                        markMessageHandledAndContinue(messageContent);
                    } else {
                        markMessageHandledAndContinue(messageContent);
                    }
                } else if (pushMessageType == 103) { //Should handle this if required, currently not implemented
                    // Push type 103 is dropped from the queue with no other effect.
                    markMessageHandledAndContinue(messageContent);
                } else {
                    //Missed call dismiss notification
                    if(pushMessageType == 101){
                        // A 101 dismisses any ringing UI and its timer for this caller before the
                        // missed-call content is validated.
                        dismissCall(callingFromNumber);
                    }

                    // Only the caller address and the body must be non-empty for this check.
                    if(validateCallingNotificationContent(messageContent) && callingFromNumber != null) {
                        Logger.debug(TAG, "validateCallingNotificationContent true");
                        ContactMethod callingToNumberContactMethod = null;
                        // Author resolution order: first the contact passed by onContactUpdated,
                        // then a lookup by JID or by phone, and finally a new contact method
                        // created for the address. callingToNumberContactMethod is therefore
                        // non-null below as long as getAndAddContactMethod returns one.
                        if (contact != null && contact.getJidContactMethod() != null) {
                            callingToNumberContactMethod = contact.getJidContactMethod();
                        } else {
                            if (JidUtil.isJid(callingFromNumber)) {
                                callingToNumberContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(callingFromNumber);
                            } else {
                                callingToNumberContactMethod = gartabexAPI.getContactsService().getContactMethodFromPhone(callingFromNumber);
                            }
                            if (callingToNumberContactMethod == null) {
                                Logger.debug(TAG, "isRestricted " + isRestrictedPhoneNumber);
                                // The new method is created with type PSTN_MOBILE even when the
                                // address is a JID.
                                callingToNumberContactMethod = gartabexAPI.getContactsService().getAndAddContactMethod(null, callingFromNumber, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
                                Logger.debug(TAG, "CONTACT METHOD " + callingToNumberContactMethod.getDisplayString());
                            }
                        }

                        /* Delay the calling push until we know who the caller is,
                         * i.e. until the contacts have been loaded. */

                        if (contact == null &&
                                (callingToNumberContactMethod.getContact() == null || TextUtils.isEmpty(callingToNumberContactMethod.getContact().getId())) &&
                                (callingToNumberContactMethod.getPersona() == null || TextUtils.isEmpty(callingToNumberContactMethod.getPersona().getId())) &&
                                (!PhoneUtils.isValidPhoneNumber(JidUtil.formatJidNodeAsPstn(callingFromNumber))
                                        || gartabexAPI.getContactsService().isContactLoading())
                                && !isRestrictedPhoneNumber) {
                            // Re-queued without handling when no contact was passed, the method
                            // has neither a contact id nor a persona id, the caller is not
                            // restricted, and either the address node is not a valid phone number
                            // or contacts are still loading. onContactUpdated or onContactsLoaded
                            // retries it later.
                            addMessageToQueue(messageContent, false);
                        } else {
                            if (pushMessageType == 101) {

                                //TODO: should we show notification if the caller is not in the contact list?
                                Logger.debug(TAG, "onIncomingMissedCall " + (callingToNumberContactMethod == null) + " " + callingToNumberContactMethod.getAddress());
                                // The missed-call notification is tied to the conversation the
                                // message service returns for this caller.
                                Conversation missedCallConversation = gartabexAPI.getMessageService().getConversationForMissedCall(callingToNumberContactMethod);
                                gartabexAPI.getNotificationHandler().createMissedCallNotification(callDisplayName, callingToNumberContactMethod, missedCallConversation, pushMessageType, callingFromNumber);
                                markMessageHandledAndContinue(messageContent);
                            } else if (pushMessageType == 102) {
                                if (!isRestrictedPhoneNumber) {
                                    Logger.debug(TAG, "onIncomingVoiceMail " + (callingToNumberContactMethod == null) + " " + callingToNumberContactMethod.getAddress());
                                    // Voicemail reads the media reference "mc", its cipher key
                                    // "mk" and the "cid" conversation id ("" if absent).
                                    // Restricted and unrestricted callers get the same
                                    // notification call.
                                    tempMediaContent = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT);
                                    tempMediaDecryptionKey = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY);
                                    tempConversationID = messageContent.containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID) ? messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID) : "";

                                    gartabexAPI.getNotificationHandler().createVoiceMailNotification(null, callingToNumberContactMethod,
                                            callDisplayName, tempMediaContent, tempMediaDecryptionKey, tempConversationID);
                                } else {
                                    //TODO: Do we show this notification if the caller is not in the contact list?
                                    Logger.debug(TAG, "onIncomingVoiceMail " + (callingToNumberContactMethod == null) + " " + callingToNumberContactMethod.getAddress());
                                    tempMediaContent = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT);
                                    tempMediaDecryptionKey = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY);
                                    tempConversationID = messageContent.containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID) ? messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID) : "";
                                    gartabexAPI.getNotificationHandler().createVoiceMailNotification(null, callingToNumberContactMethod,
                                            callDisplayName, tempMediaContent, tempMediaDecryptionKey, tempConversationID);
                                }
                                // mark the message handler and continue
                                markMessageHandledAndContinue(messageContent);
                                // If app is in the foreground then we should refresh the call logs in the calling tab.
                                if (gartabexAPI.isOnForeground()) {
                                    gartabexAPI.getCallingService().fetchCallLogs();
                                }
                            } else {
                                // Other 1xx types, and a 100 that failed the incoming-call
                                // validation, end here with no notification.
                                markMessageHandledAndContinue(messageContent);
                            }
                        }
                    } else {

                        // When the caller or body is missing, a plain notification with the body
                        // is shown if the body is non-empty, and the push is dequeued.
                        Logger.debug(TAG, "validateCallingNotificationContent() -> failed");
                        if(!TextUtils.isEmpty(callDisplayName)) {
                            gartabexAPI.getNotificationHandler().createSimpleNotification(callDisplayName);
                        }
                        markMessageHandledAndContinue(messageContent);
                    }
                }
            }

        } else if( validateMessageNotificationContent(messageContent) && (pushMessageType >= 0 && pushMessageType <= 99) ) {
            // Chat path for 0–99, routed by the form of "tj". An absent, empty or plain string
            // goes to the single-recipient handler with that value. A "[..]" string or an
            // ArrayList goes through handleToJidArrayList. Any other value type is neither handled
            // nor dequeued. Nothing happens at all when nobody is signed in.
            final String body = messageContent.getString(PUSH_MESSAGE_KEY_BODY);

            //check what type of message and handle it
            if (gartabexAPI.getUserService().getLoggedInUser() != null) {

                Logger.debug(TAG, "handleIncomingMessage() -> " + body + " | queue size: " + unhandledMessages.size());

                if(messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID)){
                    if(messageContent.get(PUSH_MESSAGE_KEY_TO_JID) instanceof String){
                        Logger.debug(TAG, "pushMessageType: " + pushMessageType + " , messageContent.getString(PUSH_MESSAGE_KEY_TO_JID): " + messageContent.getString(PUSH_MESSAGE_KEY_TO_JID));
                        if(TextUtils.isEmpty(messageContent.getString(PUSH_MESSAGE_KEY_TO_JID))) {
                            Logger.debug(TAG, "handleMessageWithSingleRecipient messageContent.getString(PUSH_MESSAGE_KEY_TO_JID) - 1: " + messageContent.getString(PUSH_MESSAGE_KEY_TO_JID));
                            // Reached with an empty string, which the handler then passes on as
                            // toJid when saving.
                            handleMessageWithSingleRecipient(messageContent, contact, messageContent.getString(PUSH_MESSAGE_KEY_TO_JID));
                        } else {
                            String toJidRawString = messageContent.getString(PUSH_MESSAGE_KEY_TO_JID);
                            if (toJidRawString.startsWith("[") && toJidRawString.endsWith("]")) {
                                // Example: "[a@x,b@x]" gives a two-entry list and takes the group
                                // path, while "[a@x]" gives one entry and is handled as a single
                                // recipient.
                                String[] toJidArray = toJidRawString.replace("[", "").replace("]","").split(",");
                                Logger.debug(TAG, "toJidArray: " + Arrays.toString(toJidArray) + ", toJidArray.length: " + toJidArray.length);
                                handleToJidArrayList(messageContent, contact, Arrays.asList(toJidArray));
                            } else {
                                Logger.debug(TAG, "handleMessageWithSingleRecipient toJidRawString: " + toJidRawString);
                                handleMessageWithSingleRecipient(messageContent, contact, toJidRawString);
                            }
                        }
                    } else if(messageContent.get(PUSH_MESSAGE_KEY_TO_JID) instanceof ArrayList){
                        Logger.debug(TAG, "pushMessageType: " + pushMessageType + " , messageContent.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID): " + messageContent.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID).size());
                        handleToJidArrayList(messageContent, contact, messageContent.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID));
                    }
                } else {
                    // Without "tj", getString returns null, and the single-recipient handler
                    // passes that null on as the recipient when saving.
                    handleMessageWithSingleRecipient(messageContent, contact, messageContent.getString(PUSH_MESSAGE_KEY_TO_JID));
                }
            }
        } else if( validateMessageNotificationContent(messageContent) && (pushMessageType >= 400 && pushMessageType <= 499) ) {

            // Game id and session id must both be non-empty, and a conversation must exist, for
            // this push to be shown. Otherwise it is only dequeued.
            String gameID = messageContent.getString(PUSH_MESSAGE_KEY_GAME_ID);
            String sessionID = messageContent.getString(PUSH_MESSAGE_KEY_GAME_SESSION_ID);

            final String body = tempBody;
            if (gartabexAPI.getUserService().getLoggedInUser() != null) {

                Logger.debug(TAG, "handleIncomingMessage() -> " + body + " | queue size: " + unhandledMessages.size());

                ContactMethod authorContactMethod = null;
                if (contact != null && contact.getJidContactMethod() != null) {
                    authorContactMethod = contact.getJidContactMethod();
                } else {
                    // tempFromJid holds a valid JID here, because
                    // validateMessageNotificationContent already required one.
                    authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(tempFromJid);
                }

                // With no contact method for the sender, the push is neither shown nor dequeued,
                // which also stops the queue chain.
                if(authorContactMethod == null){
                    return;
                }

                // When the sender is known only as a bare contact method and the push names no
                // recipient, the other party of the sender's conversation, relative to the current
                // persona, becomes the author.
                if(authorContactMethod.getPersona() == null
                        && authorContactMethod.getContact() == null
                        && TextUtils.isEmpty(tempToJid)) {
                    authorContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(authorContactMethod),
                            gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                }

                // queue the message until the author is known
                if(contact == null &&
                        ((authorContactMethod.getContact() == null || TextUtils.isEmpty(authorContactMethod.getContact().getId())) &&
                                (authorContactMethod.getPersona() == null || TextUtils.isEmpty(authorContactMethod.getPersona().getId())) &&
                                (JidUtil.getJidType(tempFromJid) != 1 || gartabexAPI.getContactsService().isContactLoading())
                        )
                ) {
                    // Re-queued while the author has no contact or persona id and either the
                    // sender JID is not of type 1 or contacts are still loading. A passed-in
                    // contact always skips this.
                    addMessageToQueue(messageContent, false);
                } else {
                    // showUnsupportedMedia receives the contact passed in, possibly null, and
                    // resolves the author again by itself.
                    Conversation conversation = gartabexAPI.getMessageService().getConversation(authorContactMethod);
                    if(!TextUtils.isEmpty(gameID) && !TextUtils.isEmpty(sessionID) && conversation != null)
                        showUnsupportedMedia(messageContent, contact);
                    // mark the message handler and continue
                    markMessageHandledAndContinue(messageContent);
                }
            } else {
                // mark the message handler and continue
                markMessageHandledAndContinue(messageContent);
            }

        } else if(validateMessageNotificationContent(messageContent) && (pushMessageType >= 500 && pushMessageType <= 599)) {
            /**
             * Build a conversation message from the push body, notify and save it.
             */
            ContactMethod authorContactMethod = null;
            // Same author resolution, other-party substitution and re-queue rules as the 400–499
            // branch.
            if (contact != null && contact.getJidContactMethod() != null) {
                authorContactMethod = contact.getJidContactMethod();
            } else {
                authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(tempFromJid);
            }

            if(authorContactMethod == null){
                return;
            }

            if(authorContactMethod.getPersona() == null
                    && authorContactMethod.getContact() == null
                    && TextUtils.isEmpty(tempToJid)) {
                authorContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(authorContactMethod),
                        gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            }

            if(contact == null &&
                    ((authorContactMethod.getContact() == null || TextUtils.isEmpty(authorContactMethod.getContact().getId())) &&
                            (authorContactMethod.getPersona() == null || TextUtils.isEmpty(authorContactMethod.getPersona().getId())) &&
                            (JidUtil.getJidType(tempFromJid) != 1 || gartabexAPI.getContactsService().isContactLoading())
                    )
                    ) {
                addMessageToQueue(messageContent, false);
            } else {
                long messageTimestamp;
                if(messageContent.containsKey(PUSH_MESSAGE_KEY_TIMESTAMP)) {
                    // "ts" is parsed as a long, and a non-numeric value throws
                    // NumberFormatException. Without "ts" the current time is used.
                    messageTimestamp = Long.parseLong(messageContent.getString(PUSH_MESSAGE_KEY_TIMESTAMP));
                } else {
                    messageTimestamp = System.currentTimeMillis();
                }

                Logger.debug(TAG,"timestamp " + messageTimestamp);
                Conversation conversation = gartabexAPI.getMessageService().getConversation(authorContactMethod);
                // The factory builds a message from the body text. Only an NpConvoMessage result
                // is notified and saved; any other result is just dequeued.
                Message osgiContentMessage = GartabexMessageFactory.getMessageFromPush(gartabexAPI.getUserService(), gartabexAPI.getContactsService(), tempBody, tempMessageId, tempFromJid, conversation, messageTimestamp);

                if(osgiContentMessage != null && osgiContentMessage instanceof NpConvoMessage){
                    NpConvoMessage npConvoMessage = (NpConvoMessage) osgiContentMessage;
                    Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
                    // The notification is skipped while that conversation is on screen, with ids
                    // compared ignoring case, but the message is saved either way.
                    if(openConversation == null || !openConversation.getId().equalsIgnoreCase(conversation.getId())) {
                        gartabexAPI.getNotificationHandler().showNpConvoNotification(conversation, npConvoMessage, tempFromDisplayName);
                    }
                    gartabexAPI.getMessageService().saveNpconvoMessage(npConvoMessage);
                }

                // mark the message handler and continue
                markMessageHandledAndContinue(messageContent);
            }

        } else {
            // Reached by invalid 0–99, 400–499 and 500–599 pushes and by every type outside the
            // handled ranges, for example a negative type or 600.
            showUnsupportedMedia(messageContent, contact);
            // mark the message handler and continue
            markMessageHandledAndContinue(messageContent);
        }
    }

    /**
     * Ends an incoming call for this caller by closing the in-app call screen and the
     * failed-calling notification. Only if a ring timer exists does it cancel the timer and
     * unregister the pickup receiver, which keeps the two paired.
     */
    private void dismissCall(String callingFromNumber) {
        gartabexAPI.getCallingService().dismissInAppCallActivity(callingFromNumber);
        gartabexAPI.getNotificationHandler().removeFailedCallingNotification();
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * A single-entry list is handled as a one-recipient message. With two or more entries the push
     * needs a "cid". It is queued first, so the markMessageHandledAndContinue inside
     * onConversationRefreshed finds and removes it, and then the message service refreshes that
     * conversation with the Bundle attached. With no "cid", or a null or empty list, only a log
     * line is written and the push is not dequeued.
     */
    private void handleToJidArrayList(Bundle messageContent, Contact contact, List<String> toJidList){
        if(toJidList != null && toJidList.size() > 0){
            if(toJidList.size() == 1){
                Logger.debug(TAG, "handleToJidArrayList messageContent.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID).get(0): " + toJidList.get(0));
                handleMessageWithSingleRecipient(messageContent, contact, toJidList.get(0));
            } else {
                /**
                 * Group message: queue it and refresh the conversation so it can be shown once loaded.
                 */
                String conversationId;
                if(messageContent.containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID))
                    conversationId = messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID);
                else
                    conversationId = "";
                if(!TextUtils.isEmpty(conversationId)){
                    Logger.debug(TAG, "handleToJidArrayList This is a group message, Let's refresh the conversation from MHS or check memory. messageContent: " +messageContent+", conversationID: " + conversationId);
                    addMessageToQueue(messageContent, false);
                    gartabexAPI.getMessageService().refreshMessagesWithConversationId(conversationId, messageContent);
                }
            }
        } else {
            Logger.debug(TAG, "handleToJidArrayList toJidList is null or size 0: " + toJidList);
        }
    }
    /**
     * Builds a message for a one-to-one chat push. The author comes from the passed contact or a
     * JID lookup; without a contact method the push is neither shown nor dequeued, and an unknown
     * author re-queues it. Otherwise a notification is raised unless the conversation is open. The
     * message is saved when it has an id and a conversation, or, while the conversation is open,
     * only when the message service is not connected. The push is then dequeued.
     */
    private void handleMessageWithSingleRecipient(Bundle messageContent, Contact contact, String toJid){
        int pushMessageType = GeneralUtil.parseInteger(messageContent.getString(PUSH_MESSAGE_KEY_PUSH_TYPE), 0);
        String body = messageContent.getString(PUSH_MESSAGE_KEY_BODY);
        String conversationId = messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID);
        String tempFromJid = messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID);
        String tempMediaContent = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT);
        String tempMediaURL = messageContent.containsKey(PUSH_MESSAGE_KEY_SMS_URL) ? messageContent.getString(PUSH_MESSAGE_KEY_SMS_URL) : "";
        String tempMediaDecryptionKey = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY);
        String messageID = messageContent.getString(PUSH_MESSAGE_KEY_MESSAGE_ID);
        // Long.MIN_VALUE marks a missing "ts", and the save calls replace it with the current
        // time. Example: with no "ts" the default string "-9223372036854775808" parses back to the
        // marker.
        long messageTimestamp = Long.parseLong(messageContent.getString(PUSH_MESSAGE_KEY_TIMESTAMP, String.valueOf(Long.MIN_VALUE)));
        Logger.debug(TAG, "handleMessageWithSingleRecipient toJid: " + toJid);
        ContactMethod authorContactMethod = null;
        if (contact != null && contact.getJidContactMethod() != null) {
            authorContactMethod = contact.getJidContactMethod();
        } else {
            authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(tempFromJid);
        }

        if(authorContactMethod == null){
            return;
        }

        // Unlike the other handlers, the other-party substitution here depends on a missing "cid"
        // rather than a missing "tj".
        if(authorContactMethod.getPersona() == null
                && authorContactMethod.getContact() == null
                && TextUtils.isEmpty(conversationId)) {
            authorContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(authorContactMethod),
                    gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        }

        // queue the message until the author is known
        if(contact == null &&
                ((authorContactMethod.getContact() == null || TextUtils.isEmpty(authorContactMethod.getContact().getId())) &&
                        (authorContactMethod.getPersona() == null || TextUtils.isEmpty(authorContactMethod.getPersona().getId())) &&
                        (JidUtil.getJidType(tempFromJid) != 1 || gartabexAPI.getContactsService().isContactLoading())
                )
                ) {
            addMessageToQueue(messageContent, false);
        } else {
            // The conversation is found by the author contact method; the "cid" in the push is not
            // used for this lookup.
            Conversation conversation = gartabexAPI.getMessageService().getConversation(authorContactMethod);
            MessageImpl message;

            // A non-empty "mc" makes a multimedia message whose MIME type and asset type come from
            // "pt" and whose media URL is "smsurl" ("" if absent); otherwise a plain message is
            // built. The conversation id falls back to "" when no conversation is found.
            if (tempMediaContent != null && !TextUtils.isEmpty(tempMediaContent)) {
                //TODO: match a media format string to check if its image, audio or video and update the mime type accordingly
                message = new MultiMediaMessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, (conversation != null) ? conversation.getId() : "",
                        authorContactMethod, body, true, tempMediaContent, tempMediaURL,
                        getMimeTypeFromPushType(pushMessageType), getMessageType(pushMessageType),
                        (TextUtils.isEmpty(tempMediaDecryptionKey)) ? "" : tempMediaDecryptionKey);
            }  else {
                if (conversation != null)
                    message = new MessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, conversation.getId(), authorContactMethod, body, true);
                else
                    message = new MessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, "", authorContactMethod, body, true);
            }

            Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
            Logger.debug(TAG, "handleMessageWithSingleRecipient gartabexAPI.getMessageService().getOpenConversation() " + openConversation);
            String conversationIdToCheck = (conversation != null) ? conversation.getId() : "";
            // With no conversation the id compared is "", so a notification is shown unless the
            // open conversation has an empty id.
            if (openConversation == null || !openConversation.getId().equals(conversationIdToCheck)) {

                // For media, the MIME prefix picks an image, audio or video notification. Any
                // other prefix, including the "" that getMimeTypeFromPushType gives for type 0,
                // falls back to a text notification. A type unknown to getMessageType (6, or 8 to
                // 99) gives the unknown-media one. Example: "pt" = "2" with media yields
                // "audio/mp4" and an audio notification.
                if(message instanceof MultiMediaMessage) {
                    MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                    if(getMessageType(pushMessageType) != null){

                        String messageAssetMimeType = multiMediaMessage.getMimeType();
                        if (messageAssetMimeType.startsWith("image")) { // add image mime type
                            gartabexAPI.getNotificationHandler().createImageMessageNotification(conversation, message);
                        } else if (messageAssetMimeType.startsWith("audio")) { // add audio mime type
                            gartabexAPI.getNotificationHandler().createAudioMessageNotification(conversation, message);
                        } else if (messageAssetMimeType.startsWith("video")) { // add video mime type
                            gartabexAPI.getNotificationHandler().createVideoMessageNotification(conversation, message);
                        } else { // add other mime type
                            gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, message);
                        }
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, message);
                    }
                } else { //else not a Multimedia message with media content
                    if(getMessageType(pushMessageType) != null){
                        gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, message);
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, message);
                    }
                }

                // save message in storage if conversation not open and multimedia message
                if (message instanceof MultiMediaMessage && messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
                    MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                    if(getMessageType(pushMessageType) != null){

                        String assetMimeType = multiMediaMessage.getMimeType();

                        if((assetMimeType.startsWith("image")) || (assetMimeType.startsWith("audio")) || (assetMimeType.startsWith("video"))) {
                            if (!TextUtils.isEmpty(messageID) && conversation != null) {
                                // clearPushMessageBody may turn a picture announcement into "".
                                // The save then drops everything up to the first colon: "Sender:
                                // look at this" is stored as "look at this", and a body without a
                                // colon is stored unchanged.
                                body = clearPushMessageBody(body, tempFromJid, authorContactMethod);
                                gartabexAPI.getMessageService().saveMultiMediaMessageFromPush(messageID, conversation.getId(), (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : body, tempFromJid, toJid, tempMediaContent, tempMediaURL,
                                        getMimeTypeFromPushType(pushMessageType), getMessageType(pushMessageType), (TextUtils.isEmpty(tempMediaDecryptionKey)) ? "" : tempMediaDecryptionKey, (messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp);
                            }
                        }
                    }
                } else { // save message in storage if conversation not open and text message
                    // Text is saved only when the push has a message id and a conversation was
                    // found. The body loses its "Name:" prefix the same way as above.
                    if (!TextUtils.isEmpty(messageID) && conversation != null) {
                        gartabexAPI.getMessageService().saveTextMessageFromPush(messageID, conversation.getId(), (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : body, tempFromJid, toJid, ((messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp));
                    }
                }
            } else { // save message in storage if conversation is open
                // While the conversation is on screen no notification is raised, and the push is
                // saved only when the message service reports that it is not connected.
                if(!gartabexAPI.getMessageService().isConnected()) {
                    if (message instanceof MultiMediaMessage && messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
                        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                        if(getMessageType(pushMessageType) != null) {

                            String assetMimeType = multiMediaMessage.getMimeType();

                            // save message in storage if conversation is open and this is a multi-media message
                            if ((assetMimeType.startsWith("image")) || (assetMimeType.startsWith("audio")) || (assetMimeType.startsWith("video"))) {
                                if (!TextUtils.isEmpty(messageID) && conversation != null) {
                                    // Same media save as in the branch for a conversation that is
                                    // not open.
                                    body = clearPushMessageBody(body, tempFromJid, authorContactMethod);
                                    gartabexAPI.getMessageService().saveMultiMediaMessageFromPush(messageID, conversation.getId(), (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : body, tempFromJid, toJid, tempMediaContent, tempMediaURL,
                                            getMimeTypeFromPushType(pushMessageType), getMessageType(pushMessageType), (TextUtils.isEmpty(tempMediaDecryptionKey)) ? "" : tempMediaDecryptionKey, (messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp);
                                }
                            }
                        }
                    } else {
                        //text message
                        if (!TextUtils.isEmpty(messageID) && conversation != null)
                            gartabexAPI.getMessageService().saveTextMessageFromPush(messageID, conversation.getId(), (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : body, tempFromJid, toJid, (messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp);
                    }
                }
            }

            // mark the message handler and continue
            markMessageHandledAndContinue(messageContent);
        }
    }

    /**
     * Returns "" only when cjid is a type 1 JID and the text after the first colon starts with the
     * first part of the split JID followed by "sent you a picture". In every other case, type 0
     * JIDs included, it returns body unchanged. Example: "Sender: 15551234567 sent you a picture"
     * with a type 1 JID whose first part is "15551234567" yields "".
     */
    private String clearPushMessageBody(String body, String cjid, ContactMethod authorContactMethod) {
        String messageToSave = body;
        messageToSave = (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : body;
        if (JidUtil.isJid(cjid)) {
            if (JidUtil.getJidType(cjid) == 1) {
                String splitJid = JidUtil.verifyAndSplitJid(cjid)[0];
                if (messageToSave.contains(splitJid) &&
                        messageToSave.indexOf(splitJid) == 0) {
                    String[] tokens = null;
                    try {
                        // split treats the JID part as a regular expression. If that pattern is
                        // invalid, the exception is logged, tokens stays null and body is
                        // returned.
                        tokens = messageToSave.split(splitJid);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    if (tokens != null &&
                            tokens.length > 1 &&
                            tokens[1].trim().startsWith("sent you a picture")) {
                        return "";
                    }
                }
            } else if (JidUtil.getJidType(cjid) == 0) {
                String name = "";
                if (authorContactMethod != null &&
                        authorContactMethod.getPersona() != null &&
                        !TextUtils.isEmpty(authorContactMethod.getPersona().getDisplayName())) {
                    name = authorContactMethod.getPersona().getDisplayName();
                } else if (authorContactMethod != null &&
                        authorContactMethod.getContact() != null &&
                        !TextUtils.isEmpty(authorContactMethod.getContact().getDisplayName())) {
                    name = authorContactMethod.getContact().getDisplayName();
                }
                String[] tokens = null;
                if (!TextUtils.isEmpty(messageToSave) && messageToSave.contains(name) && messageToSave.indexOf(name) == 0) {
                    try {
                        tokens = messageToSave.split(name);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }
        return body;
    }
    /**
     * Shows a group message once onConversationRefreshed supplies the conversation. Nothing is
     * shown when the conversation is null, the sender has no contact method, or the sender is not
     * among the conversation's contact methods. The conversation id compared with the open one is
     * the one from the callback. Unlike the single-recipient path, nothing is saved to storage
     * here.
     */
    private void handleMessageWithMultiRecipient(String conversationId, Conversation conversation, Bundle messageContent){

        int pushMessageType = GeneralUtil.parseInteger(messageContent.getString(PUSH_MESSAGE_KEY_PUSH_TYPE), 0);
        String tempFromJid = "";
        String tempMediaContent;
        String tempMediaURL;
        String tempMediaDecryptionKey;
        String tempMessageId = "";
        String tempConversationID = "";
        String body = messageContent.getString(PUSH_MESSAGE_KEY_BODY);
        tempConversationID = messageContent.getString(PUSH_MESSAGE_KEY_CONVERSATION_ID);
        tempFromJid = messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID);
        tempMediaContent = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT);
        tempMediaURL = messageContent.containsKey(PUSH_MESSAGE_KEY_SMS_URL) ? messageContent.getString(PUSH_MESSAGE_KEY_SMS_URL) : "";
        tempMediaDecryptionKey = messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY);
        tempMessageId = messageContent.getString(PUSH_MESSAGE_KEY_MESSAGE_ID);
        Logger.debug(TAG, "handleMessageWithMultiRecipient conversation: " +conversation);
        if(conversation != null){

                Logger.debug(TAG, "handleMessageWithMultiRecipient conversation: " +conversation+", conversation ID: " + conversationId+", messageContent: " +messageContent);
                ContactMethod authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(tempFromJid);
                if(authorContactMethod != null){

                    // Only senders listed among the conversation's contact methods get a
                    // notification. A push from anyone else is still dequeued by the caller.
                    boolean isContactMethodInGroupMMSConvo = ConversationUtils.isContactMethodInGroupMMSConvo(conversation.getContactMethods(), authorContactMethod);
                    if(isContactMethodInGroupMMSConvo){ // only if the contact in the message is in the conversation contact list
                        Logger.debug(TAG, "handleMessageWithMultiRecipient pushFromJid: " +tempFromJid + ", authorContactMethod: " +authorContactMethod);
                        MessageImpl message;

                        // Message construction matches the single-recipient handler, except that
                        // the conversation is known to be non-null here.
                        if (tempMediaContent != null && !TextUtils.isEmpty(tempMediaContent)) {
                            //TODO: match a media format string to check if its image, audio or video and update the mime type accordingly
                            message = new MultiMediaMessageImpl(TextUtils.isEmpty(tempMessageId) ? "" : tempMessageId, conversation.getId(),
                                    authorContactMethod, body, true, tempMediaContent, tempMediaURL,
                                    getMimeTypeFromPushType(pushMessageType), getMessageType(pushMessageType),
                                    (TextUtils.isEmpty(tempMediaDecryptionKey)) ? "" : tempMediaDecryptionKey);
                        }  else {
                            if (conversation != null)
                                message = new MessageImpl(TextUtils.isEmpty(tempMessageId) ? "" : tempMessageId, conversation.getId(), authorContactMethod, body, true);
                            else
                                message = new MessageImpl(TextUtils.isEmpty(tempMessageId) ? "" : tempMessageId, "", authorContactMethod, body, true);
                        }

                        Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
                        Logger.debug(TAG, "handleMessageWithMultiRecipient gartabexAPI.getMessageService().getOpenConversation() " + openConversation);

                        // When this conversation is already on screen it is refreshed instead of
                        // notified.
                        if (openConversation == null || !openConversation.getId().equals(conversationId)) {
                            if(message instanceof MultiMediaMessage) {
                                MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                                if(getMessageType(pushMessageType) != null){
                                    String messageAssetMimeType = multiMediaMessage.getMimeType();
                                    if (messageAssetMimeType.startsWith("image")) { // add image mime type
                                        gartabexAPI.getNotificationHandler().createImageMessageNotification(conversation, message);
                                    } else if (messageAssetMimeType.startsWith("audio")) { // add audio mime type
                                        gartabexAPI.getNotificationHandler().createAudioMessageNotification(conversation, message);
                                    } else if (messageAssetMimeType.startsWith("video")) { // add video mime type
                                        gartabexAPI.getNotificationHandler().createVideoMessageNotification(conversation, message);
                                    } else { // add other mime type
                                        gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, message);
                                    }
                                } else {
                                    Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                                    gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, message);
                                }

                            } else { //else not a Multimedia message with media content
                                if(getMessageType(pushMessageType) != null){
                                    gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, message);
                                } else {
                                    Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                                    gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, message);
                                }
                            }
                        } else if(openConversation != null && conversationId.equalsIgnoreCase(openConversation.getId())){
                            //We should refresh the open conoversation
                            Logger.debug(TAG, "gartabexAPI.getMessageService().refreshConversation, conversationid: " + conversationId);
                            gartabexAPI.getMessageService().refreshConversation(conversation);
                        }
                    }
                }
        }

    }

    /**
     * Shows a push as an unknown-media notification and, when its conversation is not open, saves
     * a text version of it. Missing keys default to "". cid is read from "tj", just like sToJid,
     * so the other-party substitution happens only when "tj" is missing or empty. Nothing happens
     * when nobody is signed in or no author contact method exists. Every caller dequeues the push
     * itself after this returns.
     */
    public void showUnsupportedMedia(Bundle messageContent, Contact contact){

        int pushMessageType = GeneralUtil.parseInteger(messageContent.getString(PUSH_MESSAGE_KEY_PUSH_TYPE), 0);
        String tempFromJid = messageContent.containsKey(PUSH_MESSAGE_KEY_FROM_JID)  ? messageContent.getString(PUSH_MESSAGE_KEY_FROM_JID) : "";
        String tempMediaContent = messageContent.containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT) ? messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CONTENT) : "";
        String tempMediaURL = messageContent.containsKey(PUSH_MESSAGE_KEY_SMS_URL) ? messageContent.getString(PUSH_MESSAGE_KEY_SMS_URL) : "";
        String tempMediaDecryptionKey = messageContent.containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY) ? messageContent.getString(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY) : "";
        String messageID = messageContent.containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID) ? messageContent.getString(PUSH_MESSAGE_KEY_MESSAGE_ID) : "";
        String sToJid = messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID) ? messageContent.getString(PUSH_MESSAGE_KEY_TO_JID) : "";
        String cid = messageContent.containsKey(PUSH_MESSAGE_KEY_TO_JID) ? messageContent.getString(PUSH_MESSAGE_KEY_TO_JID) : "";
        String body = messageContent.containsKey(PUSH_MESSAGE_KEY_BODY) ? messageContent.getString(PUSH_MESSAGE_KEY_BODY) : "";
        // Long.MIN_VALUE marks a missing "ts" and is replaced by the current time when saving.
        long messageTimestamp = Long.parseLong(messageContent.getString(PUSH_MESSAGE_KEY_TIMESTAMP, String.valueOf(Long.MIN_VALUE)));

        if(gartabexAPI.getUserService().getLoggedInUser() != null) {
            ContactMethod authorContactMethod = null;
            if (contact != null && contact.getJidContactMethod() != null) {
                authorContactMethod = contact.getJidContactMethod();
            } else {
                authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(tempFromJid);
            }
            if(authorContactMethod == null){
                return;
            }

            if(authorContactMethod.getPersona() == null
                    && authorContactMethod.getContact() == null
                    && TextUtils.isEmpty(cid)) {
                authorContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(authorContactMethod),
                        gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            }

            // nothing is shown while the author is still unknown
            if(contact == null &&
                    ((authorContactMethod.getContact() == null || TextUtils.isEmpty(authorContactMethod.getContact().getId())) &&
                            (authorContactMethod.getPersona() == null || TextUtils.isEmpty(authorContactMethod.getPersona().getId())) &&
                            (JidUtil.getJidType(tempFromJid) != 1 || gartabexAPI.getContactsService().isContactLoading())
                    )
                    ) {
            } else {
                // As in the single-recipient handler, the conversation is found by author, not by
                // the push's "cid".
                Conversation conversation = gartabexAPI.getMessageService().getConversation(authorContactMethod);
                MessageImpl message;

                if (tempMediaContent != null && !TextUtils.isEmpty(tempMediaContent)) {
                    //TODO: match a media format string to check if its image, audio or video and update the mime type accordingly
                    message = new MultiMediaMessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, (conversation != null) ? conversation.getId() : "",
                            authorContactMethod, body, true, tempMediaContent, tempMediaURL,
                            getMimeTypeFromPushType(pushMessageType), getMessageType(pushMessageType),
                            (TextUtils.isEmpty(tempMediaDecryptionKey)) ? "" : tempMediaDecryptionKey);
                }  else {
                    if (conversation != null)
                        message = new MessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, conversation.getId(), authorContactMethod, body, true);
                    else
                        message = new MessageImpl(TextUtils.isEmpty(messageID) ? "" : messageID, "", authorContactMethod, body, true);
                }

                Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
                Logger.debug(TAG, "gartabexAPI.getMessageService().getOpenConversation() " + openConversation);
                String conversationIdToCheck = (conversation != null) ? conversation.getId() : "";
                if (openConversation == null || !openConversation.getId().equals(conversationIdToCheck)) {

                    Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                    // Every push that reaches this point gets the unknown-media notification,
                    // whatever its type.
                    gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, message);

                    // A multimedia message is saved as text: its SMS asset when that is non-empty,
                    // otherwise the unsupported_media_type_string resource. This path saves even
                    // when messageID is "".
                    if(message instanceof MultiMediaMessage && conversation != null) {
                        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                        String messageToSave;
                        if(multiMediaMessage.getSmsAsset() != null && multiMediaMessage.getSmsAsset().length() > 0){
                            messageToSave = multiMediaMessage.getSmsAsset();
                        } else {
                            messageToSave = getString(R.string.unsupported_media_type_string);
                        }

                        Logger.debug(TAG, "gartabexAPI.getMessageService().saveTextMessageFromPush, getMessageType(pushMessageType): " + getMessageType(pushMessageType)+", messageToSave: " + messageToSave);
                        gartabexAPI.getMessageService().saveTextMessageFromPush(messageID, conversation.getId(), messageToSave, tempFromJid, sToJid, ((messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp));
                    } else if (!TextUtils.isEmpty(messageID) && conversation != null) {
                        //text message
                        Logger.debug(TAG, "gartabexAPI.getMessageService().saveTextMessageFromPush, getMessageType(pushMessageType): " + getMessageType(pushMessageType)+", !TextUtils.isEmpty(messageID) && conversation != null");
                        // Only the text after the first colon is saved; a body without a colon is
                        // saved as "". Example: "Sender: hello" saves "hello".
                        gartabexAPI.getMessageService().saveTextMessageFromPush(messageID, conversation.getId(), (!TextUtils.isEmpty(body) && body.contains(":")) ? (body.substring(body.indexOf(':') + 1).trim()) : "", tempFromJid, sToJid, ((messageTimestamp == Long.MIN_VALUE) ? System.currentTimeMillis() : messageTimestamp));
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON object string with Gson and returns the named member as a string, or "" when
     * the key is absent. Input that is not a JSON object makes Gson throw.
     */
    private String getJsonElement(String jsonObjectAsString, String keyField) {

        JsonObject result = new JsonParser().parse(jsonObjectAsString).getAsJsonObject();
        if(result.has(keyField)){
            return result.get(keyField).getAsString();
        }
        return "";
    }

    /**
     * Asks java.util.Currency for the symbol of an ISO 4217 code. An unknown or null code throws
     * inside the try and is logged, and an empty result then falls back to CurrencyUtil's own
     * lookup. Currency's symbol depends on the default locale, so the same code can give different
     * strings on different devices.
     */
    private String getCurrencySymbol(String currentCode){
        String currencySymbol = "";
        try{
            currencySymbol = Currency.getInstance(currentCode).getSymbol();
        } catch(Exception e ){
            Logger.error(TAG, e);
        }

        if(TextUtils.isEmpty(currencySymbol)){
            currencySymbol = CurrencyUtil.getCurrencySymbolForCode(currentCode);
        }
        return currencySymbol;
    }
    /**
     * Returns "" when nobody is signed in or the user has no currency type. onStartCommand uses
     * that empty value to skip the earning notification.
     */
    private String getCurrencyOfLoggedInUser() {
        return (gartabexAPI.getUserService().getLoggedInUser() != null && gartabexAPI.getUserService().getLoggedInUser().getCurrencyType() != null ) ? getCurrencySymbol(gartabexAPI.getUserService().getLoggedInUser().getCurrencyType()) : "";
    }

    /**
     * True only when body, "fn", "pid" and "ch" are all non-empty. "fj" is not considered, so a
     * caller identified only by JID fails this check.
     */
    private boolean validateIncomingCallNotificationContent(Bundle content) {

        String body = content.getString(PUSH_MESSAGE_KEY_BODY);
        String callNumber = content.getString(PUSH_CALLING_FROM_NUMBER);
        String callPickupId = content.getString(PUSH_CALLING_PICKUP_ID);
        String callHost = content.getString(PUSH_CALLING_CALL_HOST);
        return (TextUtils.isEmpty(callNumber)   || TextUtils.isEmpty(body) || TextUtils.isEmpty(callPickupId)
                || TextUtils.isEmpty(callHost)) ? false : true;
    }

    /**
     * True when the caller field ("fj" if present, else "fn") and the body are non-empty. The
     * result depends on nothing else.
     */
    private boolean validateCallingNotificationContent(Bundle content) {

        String body = content.getString(PUSH_MESSAGE_KEY_BODY);
        String fromJid = content.getString(content.containsKey(PUSH_CALLING_FROM_JID) ? PUSH_CALLING_FROM_JID : PUSH_CALLING_FROM_NUMBER);
        String callPickupId = content.getString(PUSH_CALLING_PICKUP_ID);
        String callHost = content.getString(PUSH_CALLING_CALL_HOST);
        return (TextUtils.isEmpty(fromJid) || TextUtils.isEmpty(body)) ? false : true;
    }

    /**
     * Maps "pt" to the asset type name used for media messages. Negative values and 0, 1, 3 and 4
     * give Message; 2 gives WalkieTalkie; 5 gives StickersLol; 7 gives Stickers. Every other
     * value, including 6, returns null, which the handlers treat as unknown media.
     */
    private String getMessageType(int pushType) {
        if (pushType < 0) {
            return ImageLoaderService.MultiMediaAssetType.Message.toString();
        }
        switch (pushType) {
            case PUSH_TYPE_TEXT_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case PUSH_TYPE_PICTURE_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case PUSH_TYPE_AUDIO_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.WalkieTalkie.toString();
            case PUSH_TYPE_VIDEO_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case PUSH_TYPE_GIF_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case PUSH_TYPE_STICKER_MESSAGE:
                return ImageLoaderService.MultiMediaAssetType.StickersLol.toString();
            case 7:
                return ImageLoaderService.MultiMediaAssetType.Stickers.toString();
            default:
                return null;
        }
    }

    /**
     * Add message to be handled later (e.g. phone not unlocked / contacts not all downloaded).
     *
     * @param content message content
     * @param handleNow boolean indication whether to handle this method now or not.
     */
    private void addMessageToQueue(final Bundle content, boolean handleNow) {
        // The Bundle is added only once. Bundle keeps Object's equals, so this compares instances,
        // and the same push delivered again in a new Bundle is queued a second time. With
        // handleNow the push is handled synchronously, and it stays queued until a branch dequeues
        // it.
        if (!unhandledMessages.contains(content)) {
            unhandledMessages.add(content);
        }

        if (handleNow) {
            handleIncomingMessage(content);
        }
    }
    /**
     * Once message handled, the message gets removed from the list of unhandled messages.
     *
     * @param message message content
     */
    private void markMessageHandledAndContinue(Bundle message) {
        // Removing the push and then handling the new head drains the queue recursively, since
        // each handler calls back here; the call stack grows with the number of pushes handled in
        // one run. An empty queue stops the service, which leads to onDestroy and unregisters the
        // listeners. A head that cannot be handled yet stays in place and ends the chain.
        unhandledMessages.remove(message);
        if (unhandledMessages.size() > 0) {
            handleIncomingMessage(unhandledMessages.get(0));
        } else {
            Logger.debug(TAG, "markMessageHandledAndContinue() -> stopSelf()");
            stopSelf();
        }
    }

    /**
     * Verify whether the push notifiction is a valid or not.
     *
     * @param content
     * @return
     */
    private boolean validateMessageNotificationContent(Bundle content) {

        // True only when body and "fj" are non-empty and JidUtil.isJid accepts "fj".
        String body = content.getString(PUSH_MESSAGE_KEY_BODY);
        String fromJid = content.getString(PUSH_MESSAGE_KEY_FROM_JID);
        return (TextUtils.isEmpty(fromJid) || TextUtils.isEmpty(body) || !JidUtil.isJid(fromJid)) ? false : true;
    }

    /**
     * MIME type used to build media messages and to choose their notification. Types without a
     * case, such as 0 or 6, give "", which matches none of the image, audio or video prefixes.
     */
    private String getMimeTypeFromPushType(int pushType){
        switch (pushType) {
            case PUSH_TYPE_PICTURE_MESSAGE:
                return "image/jpeg";
            case PUSH_TYPE_AUDIO_MESSAGE:
                return "audio/mp4";
            case PUSH_TYPE_VIDEO_MESSAGE:
                return "video/*";
            case PUSH_TYPE_GIF_MESSAGE:
                return "image/gif";
            case PUSH_TYPE_STICKER_MESSAGE:
                return "image/png";
            case 7:
                return "image/png";
            default:
                return "";
        }
    }
}
