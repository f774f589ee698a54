/*
 * Receives Firebase push messages, turns them into local notifications and stored messages, and
 * drives incoming-call ringing. Every push goes through handleIncomingMessage, which reads the
 * data map, picks a branch by the numeric push type, and ends either by marking the push handled
 * or by parking it in unhandledMessages. Parked pushes are retried by the contacts and login
 * listeners, and whenever any other push is marked handled: markMessageHandledAndContinue restarts
 * the head of the queue and stops the service once the queue is empty. Group messages wait for a
 * conversation refresh whose callback returns through ConversationRefreshListener. A
 * RingingCountDownTimer and a local pick-up broadcast bound the ringing period.
 */
package com.gartabex.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.SplashScreenActivity;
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
import com.gartabex.user.UserService;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.RegexUtils;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Firebase calls onMessageReceived on a background thread, while the pick-up receiver, the ringing
 * timer and the group-refresh callback run on the main thread. unhandledMessages is a
 * CopyOnWriteArrayList so those threads can add, remove and iterate it without a
 * ConcurrentModificationException. countDownTimer is only created inside a block posted to
 * mainHandler.
 */
public class GartabexFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared with ConversationRefreshListener and RingingCountDownTimer for their log lines.
     */
    static final String TAG = GartabexFirebaseMessagingService.class.getSimpleName();

    /**
     * Every notification-payload push reuses this ID, so a newer notification replaces the one
     * still shown instead of stacking.
     */
    private static final int FIREBASE_NOTIFICATION_ID = 1117;
    /**
     * Data key for a deep link. onMessageReceived copies its value into the SplashScreenActivity
     * intent as an extra under the same key.
     */
    public static final String KEY_LINK = "link";

    /**
     * Bound to the main looper. CountDownTimer builds its own Handler on the thread that creates
     * it, so the ringing timer is created in a block posted here rather than on the Firebase
     * worker thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pushes that could not be finished yet, in arrival order. markMessageHandledAndContinue and
     * onLoginSuccess restart the head. addMessageToQueue refuses an entry that is already present,
     * so parking a push again during a retry keeps a single entry at its original position.
     */
    final List<RemoteMessage> unhandledMessages = new CopyOnWriteArrayList<>();
    /**
     * Taken from the application in onCreate, and left null when the application or its API is
     * missing. ConversationRefreshListener reaches it through its service reference.
     */
    GartaBexAPI gartabexAPI;
    /**
     * Guards the authentication-listener removal in onDestroy: authListener is unregistered only
     * when this is true.
     */
    private boolean isLoginCalled = false;

    /**
     * Keys of the push data map. The handlers read optional entries with containsKey and fall back
     * to an empty string. The validators and parts of the call branch use a plain get, which
     * yields null when the key is absent.
     */
    private static final String PUSH_MESSAGE_KEY_PUSH_TYPE = "pt";
    private static final String PUSH_MESSAGE_KEY_TIMESTAMP = "ts";
    private static final String PUSH_MESSAGE_KEY_BODY = "body";
    private static final String PUSH_MESSAGE_KEY_FROM_JID = "fj";
    private static final String PUSH_MESSAGE_KEY_MESSAGE_ID = "mid";
    private static final String PUSH_MESSAGE_KEY_GAME_SESSION_ID = "sid";
    private static final String PUSH_MESSAGE_KEY_GAME_ID = "gid";
    private static final String PUSH_MESSAGE_KEY_TO_JID = "tj";
    private static final String PUSH_MESSAGE_KEY_MEDIA_CONTENT = "mc";
    private static final String PUSH_MESSAGE_KEY_SOUND = "sound";
    private static final String PUSH_MESSAGE_KEY_BADGE = "badge";
    private static final String PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY = "mk";
    private static final String PUSH_MESSAGE_KEY_CONVERSATION_ID = "cid";
    private static final String PUSH_MESSAGE_KEY_THUMBNAIL = "th";
    private static final String PUSH_CALLING_FROM_NUMBER = "fn";
    private static final String PUSH_CALLING_PICKUP_ID = "pid";
    private static final String PUSH_CALLING_CALL_HOST = "ch";
    /**
     * Holds the same key string as PUSH_MESSAGE_KEY_FROM_JID, so both constants read the same
     * entry.
     */
    private static final String PUSH_CALLING_FROM_JID = "fj";
    private static final String PUSH_CALLING_CALLING_RATE = "cr";
    private static final String PUSH_MESSAGE_KEY_SMS_URL = "smsurl";
    private static final String PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME = "fdn";
    /**
     * Key of the earned amount in a type-200 push. Its value is parsed with Double.valueOf.
     */
    private static final String CREDIT_EARNED_FIELD = "amt";

    private static final int PUSH_TYPE_TEXT_MESSAGE = 0;
    private static final int PUSH_TYPE_CUSTOM_MESSAGE = 6;

    /**
     * 40 s of ringing with a tick every 10 s, so RingingCountDownTimer logs about four ticks
     * before onFinish dismisses the call.
     */
    private static final long RINGING_TIMEOUT = 40 * 1000;
    private static final long RINGING_TICK = 10 * 1000;
    /**
     * Non-null only while a ringing call is being timed. It is set on the main thread and cleared
     * by dismissCall or the pick-up receiver. Its nullness is what stops a second ringing push
     * from starting another timer.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Handles the local "com.gartabex.android.CALL_PICKED_UP" broadcast. Cancelling the timer
     * stops the 40 s auto-dismiss from closing an answered call. The receiver unregisters itself
     * because a later ringing push registers it again together with a new timer.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "call picked up " + GeneralUtil.showIntentData(intent));
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        }
    };

    /**
     * Built with this service so group-refresh callbacks can reach the queue and the notification
     * code. It is registered in onCreate and removed in onDestroy.
     */
    private MessageServicePushNotificationListener messageServicePushNotificationListener = new ConversationRefreshListener(this);

    /**
     * Hooks this instance into the contacts and message services only when the API exists. Without
     * the API, pushes still arrive, but no contacts or refresh callbacks come back to retry parked
     * ones.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "NotificationService -> onCreate()");
        if (getApplication() != null) {
            gartabexAPI = ((GartaBexApplication) getApplication()).getGartaBexAPI();
            if (gartabexAPI != null) {
                gartabexAPI.getContactsService().registerContactsListener(contactsListener);
                gartabexAPI.getMessageService().addMessageServicePushNotificationServiceListener(messageServicePushNotificationListener);
            }
        }
    }

    /**
     * Removes the listeners added in onCreate, so contacts and refresh callbacks no longer reach
     * this instance once it has been stopped, for example by the stopSelf in
     * markMessageHandledAndContinue.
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
     * Stores the refreshed token in the application-wide static field and passes that same value
     * to Flurry, so both hold one token.
     */
    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);

        GartaBexApplication.firebaseToken = firebaseToken;
        Logger.debug(TAG, "Refreshed token");
        ((GartaBexApplication) getApplication()).getGartaBexAPI();
        FlurryMessaging.setToken(GartaBexApplication.firebaseToken);
    }

    /**
     * Shows the visible part of a push, then runs the data handling. Flurry marketing pushes are
     * logged and shown by the Flurry SDK. Other pushes that carry a notification payload get a
     * local notification that opens SplashScreenActivity. handleIncomingMessage sits outside both
     * branches, so Flurry pushes and data-only pushes are also dispatched by push type.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (FlurryMessaging.isFlurryMessage(remoteMessage)) {
            Logger.debug(TAG, "This is a Flurry Message sent via Firebase Notifications");

            FlurryMessage message = FlurryMessaging.convertFcmMessageToFlurryMessage(remoteMessage);
            //*********** Logging of Notification Data *******//
            FlurryMessaging.logNotificationReceived(message);
            FlurryMessaging.showNotification(this, message);

        } else {
            Logger.debug(TAG, "This is a Firebase Notification");
            Logger.debug(TAG, "From: " + remoteMessage.getFrom());

            if (remoteMessage.getData().size() > 0) {
                Logger.debug(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // Only pushes with a notification block get the local notification here. Data-only
            // pushes are rendered, if at all, by the type handlers.
            if (remoteMessage.getNotification() != null) {
                String messageBody = remoteMessage.getNotification().getBody();
                // Uses the default title string when the payload title is null or empty.
                String messageTitle = !TextUtils.isEmpty(remoteMessage.getNotification().getTitle())
                                            ?  remoteMessage.getNotification().getTitle()
                                            : getResources().getString(R.string.default_firebase_title);

                Logger.debug(TAG, "Message Notification Body: " + messageBody);
                Logger.debug(TAG, "Message Notification Title: " + messageTitle);


                String deepLinkString = null;
                if (remoteMessage.getData() != null && remoteMessage.getData().containsKey(KEY_LINK)) {
                    deepLinkString = remoteMessage.getData().get(KEY_LINK);
                }

                Intent intent = new Intent(this, SplashScreenActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing SplashScreenActivity forward and
                // closes the activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (!TextUtils.isEmpty(deepLinkString)) {
                    intent.putExtra(KEY_LINK, deepLinkString);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT makes these notifications share one
                // PendingIntent whose extras are replaced by the newest link. FLAG_ONE_SHOT lets
                // it fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                String channelId = getString(R.string.default_firebase_notification_channel_id);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.notification_n)
                                .setContentTitle(messageTitle)
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setLights(ContextCompat.getColor(getApplicationContext(), R.color.notification_accent_color), 1500, 1500)
                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_accent_color))
                                .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose ID already exists does not reset the user's
                    // settings for it, so running this on every push leaves those settings in
                    // place.
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Firebase channel",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                notificationManager.notify(FIREBASE_NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
            }
        }

        handleIncomingMessage(remoteMessage);
    }

    /**
     * Entry point for fresh pushes and for queue retries that have no matched contact. The
     * contact-aware overload is used only by onContactUpdated.
     */
    private void handleIncomingMessage(RemoteMessage remoteMessage) {
        handleIncomingMessage(remoteMessage, null);
    }

    /**
     * Dispatches one push by its "pt" type: 200 earning, 300-399 join or unsupported, 100-199
     * calls, 0-99 chat messages, 400-499 game pushes, 500-599 NpConvo messages, and anything else
     * unsupported media. The 0-99, 400-499 and 500-599 branches also require
     * validateMessageNotificationContent. A type-5 push without a jid sender therefore falls to
     * the final branch. A non-null contact is one that onContactUpdated matched to this push's
     * sender, and it replaces the jid lookup.
     */
    private void handleIncomingMessage(RemoteMessage remoteMessage, Contact contact) {
        // validateMessageNotificationContent is evaluated here only for the log line, and again by
        // each branch that needs it.
        Logger.debug(TAG, "validateMessageNotificationContent(messageContent) -> " + validateMessageNotificationContent(remoteMessage));

        String pushTrigger = remoteMessage.getData().get(PUSH_MESSAGE_KEY_PUSH_TYPE);
        int pushMessageType = GeneralUtil.parseInteger(pushTrigger, 0);

        // Optional entries default to "" rather than null, so the isEmpty checks and string calls
        // below do not meet null values.
        String pushFromJid = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID)
                : "";
        String pushMediaContent = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                : "";
        String pushDisplayName = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_DISPLAY_NAME)
                : "";
        String pushMediaCipherKey = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                : "";
        String pushMessageID = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MESSAGE_ID)
                : "";
        String pushToJid = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_TO_JID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_TO_JID)
                : "";
        String pushConversationId = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                : "";
        String pushBodyContent = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_BODY)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_BODY)
                : "";

        // Earning push: refreshes the balance when the API, the user service and a login all
        // exist, then posts a notification when the push has an amount and the user's currency
        // yields a symbol. Example: currency type USD and "amt" of "2.5" give an earnedAmount of
        // 2.5 with the symbol from java.util.Currency. This branch does not call
        // markMessageHandledAndContinue.
        if (pushMessageType == 200) {
            Logger.debug(TAG, "Earning push type detected, message content: "
                    + remoteMessage.getData());

            // Each step of the Optional chain drops out on null, so a missing API, a missing user
            // service or a logged-out user skips the refresh without throwing.
            Optional.ofNullable(gartabexAPI)
                    .map(GartaBexAPI::getUserService)
                    .filter(Lambdas::notNull)
                    .filter(UserService::isLoggedIn)
                    .ifPresent(UserService::refreshUserBalance);

            String currencySymbol = getCurrencyOfLoggedInUser();

            // An empty symbol means no logged-in user, no currency type, or no symbol from either
            // source. In any of those cases no notification is posted.
            if (remoteMessage.getData().containsKey(CREDIT_EARNED_FIELD) && !currencySymbol.isEmpty()) {
                double earnedAmount = Double.valueOf(remoteMessage.getData().get(CREDIT_EARNED_FIELD));
                Logger.debug(TAG, "Earning Push now lets Create a notification, currencySymbol: " + currencySymbol
                        + ", earnedAmount: " + earnedAmount);
                gartabexAPI.getNotificationHandler().createEarningNotification(currencySymbol, earnedAmount);
            }
        } else if (pushMessageType >= 300 && pushMessageType <= 399) {
            // Type 300 creates a join notification from the body and the conversation ID, while
            // 301-399 are rendered through showUnsupportedMedia. Both end by marking the push
            // handled, which also starts the next queued push.
            if (pushMessageType == 300) {
                gartabexAPI.getNotificationHandler().createJoinNotification(pushBodyContent, pushConversationId);
            } else {
                showUnsupportedMedia(remoteMessage, contact);
            }
            markMessageHandledAndContinue(remoteMessage);
        } else if (pushMessageType >= 100 && pushMessageType <= 199) {

            // The sender comes from "fj" when that key exists, otherwise from "fn". Either may be
            // a bare number or a full jid.
            String callingFromNumber;
            if (remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)) {
                callingFromNumber = remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID);
            } else {
                callingFromNumber = remoteMessage.getData().get(PUSH_CALLING_FROM_NUMBER);
            }

            // A bare value becomes an SMS-domain jid only when "fn" is present and non-empty.
            // Example: "fn" of "15551234567" with no "fj" becomes "15551234567@" followed by
            // JidUtil.SMS_DOMAIN.
            if (!JidUtil.isJid(callingFromNumber)) {
                if (remoteMessage.getData().containsKey(PUSH_CALLING_FROM_NUMBER) && !TextUtils.isEmpty(remoteMessage.getData().get(PUSH_CALLING_FROM_NUMBER))) {
                    callingFromNumber = callingFromNumber.concat("@").concat(JidUtil.SMS_DOMAIN);
                }
            }

            // When RegexUtils rates the jid's node as restricted, a leading "+" is added if
            // missing and the SMS domain is appended if the value is still not a jid. Restricted
            // callers are shown with the restricted_caller string and are never parked by the
            // missed-call branch below.
            boolean callerIsRestricted = false;
            if (RegexUtils.isRestrictedPhoneNumber(JidUtil.verifyAndSplitJid(callingFromNumber)[0])) {
                if (!callingFromNumber.startsWith("+")) {
                    callingFromNumber = "+".concat(callingFromNumber);
                }
                if (!JidUtil.isJid(callingFromNumber)) {
                    callingFromNumber = callingFromNumber.concat("@").concat(JidUtil.SMS_DOMAIN);
                }
                callerIsRestricted = true;
            }

            Logger.debug(TAG, "calling from number: " + callingFromNumber);

            // pid and ch go unchanged to the calling service. Type 100 is only acted on when
            // validateIncomingCallNotificationContent finds both non-empty.
            String pickUpId = remoteMessage.getData().get(PUSH_CALLING_PICKUP_ID);
            String callingHost = remoteMessage.getData().get(PUSH_CALLING_CALL_HOST);

            // With no logged-in user, call pushes of every type leave this branch with no
            // notification and no handled mark.
            if (gartabexAPI.getUserService().getLoggedInUser() != null) {
                // 100: ringing call
                if (pushMessageType == 100 && validateIncomingCallNotificationContent(remoteMessage)) {
                    // Unless the stored push type equals 2, a ringing push returns at once: no
                    // ringing UI, no timer and no handled mark.
                    if (gartabexAPI.getStorage().getPushType() != 2) {
                        return;
                    }
                    // When the body is a valid phone number known to the contacts service, it is
                    // replaced by that contact method's display string for the ringing UI.
                    if (PhoneUtils.isValidPhoneNumber(pushBodyContent)) {
                        ContactMethod contactMethod = gartabexAPI.getContactsService().getContactMethodFromPhone(pushBodyContent);
                        if (contactMethod != null) {
                            pushBodyContent = contactMethod.getDisplayString();
                        }
                    }
                    // The ringing UI is raised only on a fast connection. Otherwise the user gets
                    // a low-connectivity call notification with the body text.
                    if(gartabexAPI.getNetworkMonitor().isFastConnection()) {
                        gartabexAPI.getCallingService().onIncomingCall(GartaBexCall.CallState.INCOMING, callingFromNumber,
                                callerIsRestricted ? getResources().getString(R.string.restricted_caller) : pushBodyContent, System.currentTimeMillis(), pickUpId, callingHost);
                        // The outer null check skips the post when a timer is already running. The
                        // inner check repeats it on the main thread, where countDownTimer is
                        // assigned, because two ringing pushes can both pass the outer check
                        // before either posted block runs.
                        if(countDownTimer == null) {
                            final String finalCallingFromNumber = callingFromNumber;
                            mainHandler.post(() -> {
                                if (countDownTimer != null) {
                                    return;
                                }
                                countDownTimer = new RingingCountDownTimer(this, RINGING_TIMEOUT, RINGING_TICK, finalCallingFromNumber);
                                countDownTimer.start();
                                // The pick-up receiver is registered together with the timer so
                                // that an answered call cancels it. Both dismissCall and the
                                // receiver itself unregister it.
                                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver
                                        , new IntentFilter("com.gartabex.android.CALL_PICKED_UP"));
                            });
                        }
                    } else {
                        gartabexAPI.getNotificationHandler().createLowConnectivityCallNotification(pushBodyContent);
                    }
                    // A ringing push is marked handled as soon as the call UI or the notification
                    // is raised. The timer, not the queue, governs how long the call rings.
                    markMessageHandledAndContinue(remoteMessage);
                } else if (pushMessageType == 103){
                    markMessageHandledAndContinue(remoteMessage);
                } else {
                    // 101: missed call
                    if (pushMessageType == 101) {
                        // Ends any ringing for this caller before the missed-call notification is
                        // built. This cancels the 40 s timer and removes the pick-up receiver.
                        dismissCall(callingFromNumber);
                    }

                    // Validation takes the sender from "fj", or from "fn" when "fj" is absent, and
                    // needs a non-empty body. A push that fails gets a plain notification only
                    // when it has a body.
                    if (validateCallingNotificationContent(remoteMessage) && callingFromNumber != null) {
                        Logger.debug(TAG, "validateCallingNotificationContent true");

                        // The sender's contact method comes from the matched contact, then a jid
                        // lookup, then a phone lookup. If all three fail, a PSTN mobile contact
                        // method is created for the number so the later steps have one to work
                        // with.
                        ContactMethod contactMethod;
                        if (contact != null && contact.getJidContactMethod() != null) {
                            contactMethod = contact.getJidContactMethod();
                        } else if (JidUtil.isJid(callingFromNumber)) {
                            contactMethod = gartabexAPI.getContactsService().getContactMethodByJid(callingFromNumber);
                        } else {
                            contactMethod = gartabexAPI.getContactsService().getContactMethodFromPhone(callingFromNumber);
                        }

                        if (contactMethod == null) {
                            Logger.debug(TAG, "isRestricted " + callerIsRestricted);
                            contactMethod = gartabexAPI.getContactsService().getAndAddContactMethod(null, callingFromNumber, ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
                            Logger.debug(TAG, "CONTACT METHOD " + contactMethod.getDisplayString());
                        }

                        // If the calling contact is non-contact or not a valid phone number have to enqueue the message and try matching contacts again
                        if ((contact == null
                                && (contactMethod.getContact() == null || TextUtils.isEmpty(contactMethod.getContact().getId()))
                                && (contactMethod.getPersona() == null || TextUtils.isEmpty(contactMethod.getPersona().getId()))
                                && (!PhoneUtils.isValidPhoneNumber(JidUtil.formatJidNodeAsPstn(callingFromNumber)) || gartabexAPI.getContactsService().isContactLoading())
                                && !callerIsRestricted)) {
                            // The push stays parked until onContactsLoaded or onContactUpdated
                            // retries it. If it is already queued nothing changes, which also ends
                            // this round of the markMessageHandledAndContinue chain.
                            addMessageToQueue(remoteMessage, false);

                        } else {
                            // Only 101 and 102 act here. Other types in 104..199 that pass
                            // validation are marked handled without a notification.
                            if (pushMessageType == 101) {
                                Logger.debug(TAG, "onIncomingMissedCall " + (contactMethod == null) + " " + contactMethod.getAddress());

                                // The missed-call notification is tied to the conversation the
                                // message service returns for this contact method.
                                Conversation conversation = gartabexAPI.getMessageService().getConversationForMissedCall(contactMethod);
                                gartabexAPI.getNotificationHandler().createMissedCallNotification(pushBodyContent, contactMethod, conversation, pushMessageType, callingFromNumber);
                                markMessageHandledAndContinue(remoteMessage);
                            } else if (pushMessageType == 102) {
                                Logger.debug(TAG, "onIncomingVoiceMail " + (contactMethod == null) + " " + contactMethod.getAddress());

                                gartabexAPI.getNotificationHandler().createVoiceMailNotification(null, contactMethod, pushBodyContent, pushMediaContent, pushMediaCipherKey, pushConversationId);
                                markMessageHandledAndContinue(remoteMessage);
                                // Call logs are fetched again only while the app is in the
                                // foreground. This happens after the handled mark, which may
                                // already have processed the next queued push.
                                if (gartabexAPI.isOnForeground()) {
                                    gartabexAPI.getCallingService().fetchCallLogs();
                                }
                            } else {
                                markMessageHandledAndContinue(remoteMessage);
                            }
                        }
                    } else {
                        Logger.debug(TAG, "validateCallingNotificationContent() -> failed");
                        if (!TextUtils.isEmpty(pushBodyContent)) {
                            gartabexAPI.getNotificationHandler().createSimpleNotification(pushBodyContent);
                        }
                        markMessageHandledAndContinue(remoteMessage);
                    }
                }
            }
        } else if (validateMessageNotificationContent(remoteMessage) && pushMessageType >= 0 && pushMessageType <= 99) {
            // Chat pushes are handled only with a logged-in user. Otherwise this branch returns
            // without a handled mark and leaves the queue as it is.
            if (gartabexAPI.getUserService().getLoggedInUser() != null) {
                Logger.debug(TAG, "handleIncomingMessage() -> " + pushBodyContent + " | queue size: " + unhandledMessages.size());

                // The "tj" entry decides the path: a bracketed list goes through
                // handleToJidArrayList, and any other value, including an empty one, goes to
                // handleMessageWithSingleRecipient.
                if (!pushToJid.isEmpty()) {
                    Logger.debug(TAG, "pushMessageType: " + pushMessageType + " , messageContent.getString(PUSH_MESSAGE_KEY_TO_JID): "
                            + remoteMessage.getData().get(PUSH_MESSAGE_KEY_TO_JID));

                    if (pushToJid.startsWith("[") && pushToJid.endsWith("]")) {
                        // Brackets are stripped and the rest is split on commas. Example:
                        // "[a@x,b@x]" gives two jids and the group path, "[a@x]" gives one jid and
                        // the single-recipient path, and "[]" gives a single empty string, so it
                        // also takes the single-recipient path.
                        String[] toJidArray = pushToJid.replace("[", "").replace("]", "").split(",");
                        Logger.debug(TAG, "toJidArray: " + Arrays.toString(toJidArray)
                                + ", toJidArray.length: " + toJidArray.length);

                        handleToJidArrayList(remoteMessage, contact, Arrays.asList(toJidArray));
                    } else {
                        Logger.debug(TAG, "handleMessageWithSingleRecipient toJidRawString: " + pushToJid);
                        handleMessageWithSingleRecipient(remoteMessage, contact, pushToJid);
                    }
                } else {
                    handleMessageWithSingleRecipient(remoteMessage, contact, pushToJid);
                }
            }
        } else if (validateMessageNotificationContent(remoteMessage) && pushMessageType >= 400 && pushMessageType <= 499) {
            // gid and sid are read with a plain get and may be null. TextUtils.isEmpty treats null
            // as empty in the check below.
            String gameId = remoteMessage.getData().get(PUSH_MESSAGE_KEY_GAME_ID);
            String gameSessionId = remoteMessage.getData().get(PUSH_MESSAGE_KEY_GAME_SESSION_ID);

            if (gartabexAPI.getUserService().getLoggedInUser() != null) {
                Logger.debug(TAG, "handleIncomingMessage() -> " + pushBodyContent + " | queue size: " + unhandledMessages.size());

                ContactMethod fromCMethod;
                if (contact != null && contact.getJidContactMethod() != null) {
                    fromCMethod = contact.getJidContactMethod();
                } else {
                    fromCMethod = gartabexAPI.getContactsService().getContactMethodByJid(pushFromJid);
                }

                // An unknown sender ends a game push here, with no parking and no handled mark.
                if (fromCMethod == null) {
                    return;
                }

                // A contact method with neither persona nor contact, in a push with no
                // conversation ID, is swapped for the other party of its conversation relative to
                // the user's current persona.
                if (fromCMethod.getPersona() == null && fromCMethod.getContact() == null && TextUtils.isEmpty(pushConversationId)) {
                    fromCMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(fromCMethod), gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
                }

                // A sender with no contact ID, no persona ID and no matched contact is parked when
                // its jid type is not 1 or the contacts are still loading. The next contacts
                // callback retries it.
                if ((contact == null
                        && (fromCMethod.getContact() == null || TextUtils.isEmpty(fromCMethod.getContact().getId()))
                        && (fromCMethod.getPersona() == null || TextUtils.isEmpty(fromCMethod.getPersona().getId()))
                        && (JidUtil.getJidType(pushFromJid) != 1||gartabexAPI.getContactsService().isContactLoading()))) {
                    addMessageToQueue(remoteMessage, false);
                } else {
                    Conversation conversation = gartabexAPI.getMessageService().getConversation(fromCMethod);

                    // Game content is not rendered. With both game IDs and an existing
                    // conversation, the push is shown and saved as unsupported media.
                    if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(gameSessionId) && conversation != null) {
                        showUnsupportedMedia(remoteMessage, contact);
                    }
                    markMessageHandledAndContinue(remoteMessage);
                }
            } else {
                markMessageHandledAndContinue(remoteMessage);
            }
        } else if (validateMessageNotificationContent(remoteMessage) && pushMessageType >= 500 && pushMessageType <= 599) {
            // NpConvo pushes use the same sender lookup and parking rule. Here the other-party
            // swap also requires a logged-in user.
            ContactMethod fromContactMethod = null;
            if (contact != null && contact.getJidContactMethod() != null) {
                fromContactMethod = contact.getJidContactMethod();
            } else {
                fromContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(pushFromJid);
            }

            if (fromContactMethod == null) {
                return;
            }

            if (fromContactMethod.getPersona() == null && fromContactMethod.getContact() == null && TextUtils.isEmpty(pushConversationId)
                    && gartabexAPI.getUserService().getLoggedInUser() != null) {
                fromContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(fromContactMethod),
                        gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            }

            if ((contact == null
                    && (fromContactMethod.getContact() == null || TextUtils.isEmpty(fromContactMethod.getContact().getId()))
                    && (fromContactMethod.getPersona() == null || TextUtils.isEmpty(fromContactMethod.getPersona().getId()))
                    && (JidUtil.getJidType(pushFromJid) != 1||gartabexAPI.getContactsService().isContactLoading()))) {
                addMessageToQueue(remoteMessage, false);
            } else {
                // Uses the "ts" value when present, otherwise the current time in milliseconds.
                long timeStampForMessageContentToSave = 0;
                if (remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_TIMESTAMP)) {
                    timeStampForMessageContentToSave = Long.parseLong(remoteMessage.getData().get(PUSH_MESSAGE_KEY_TIMESTAMP));
                } else {
                    timeStampForMessageContentToSave = System.currentTimeMillis();
                }

                Logger.debug(TAG, "timestamp " + timeStampForMessageContentToSave);
                Conversation conversation = gartabexAPI.getMessageService().getConversation(fromContactMethod);
                // GartabexMessageFactory builds the message. Only an NpConvoMessage result is
                // notified and saved; any other result is just marked handled.
                Message message = GartabexMessageFactory.getMessageFromPush(gartabexAPI.getUserService(), gartabexAPI.getContactsService(), pushBodyContent, pushMessageID, pushFromJid, conversation, timeStampForMessageContentToSave);

                if (message != null && message instanceof NpConvoMessage) {
                    NpConvoMessage npConvoMessage = (NpConvoMessage) message;
                    Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
                    // The notification is skipped while this conversation is open, with IDs
                    // compared ignoring case. The message is saved either way.
                    if (openConversation==null || !openConversation.getId().equalsIgnoreCase(conversation.getId())) {
                        gartabexAPI.getNotificationHandler().showNpConvoNotification(conversation, npConvoMessage, pushDisplayName);
                    }
                    gartabexAPI.getMessageService().saveNpconvoMessage(npConvoMessage);
                }
                markMessageHandledAndContinue(remoteMessage);
            }
        } else {
            // Unknown types, and typed pushes that fail validateMessageNotificationContent, are
            // rendered as unsupported media and marked handled.
            showUnsupportedMedia(remoteMessage, contact);
            markMessageHandledAndContinue(remoteMessage);
        }
    }

    /**
     * Notifies and stores a one-to-one chat push. It resolves the sender, parks the push while the
     * sender cannot be matched, builds a MessageImpl or MultiMediaMessageImpl for the
     * notification, then saves through the message service. When the target conversation is open
     * the notification is skipped, and the push is saved only while the message service reports no
     * connection. An unknown sender returns early; every other path that is not parked ends by
     * marking the push handled.
     */
    private void handleMessageWithSingleRecipient(RemoteMessage remoteMessage, Contact contact, String pushToJid) {
        String pushTrigger = remoteMessage.getData().get(PUSH_MESSAGE_KEY_PUSH_TYPE);
        int pushMessageType = GeneralUtil.parseInteger(pushTrigger, 0);

        String pushFromJid = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID)
                : "";
        String pushMediaContent = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                : "";
        String pushMediaCipherKey = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                : "";
        String pushMessageID = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_MESSAGE_ID)
                : "";
        String pushConversationId = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                : "";
        String pushBodyContent = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_BODY)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_BODY)
                : "";
        String pushSMSUrl = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_SMS_URL)
                ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_SMS_URL)
                : "";
        // Long.MIN_VALUE marks a push without "ts". Each save call below replaces it with the
        // current time.
        long timeStampForMessageContentToSave = Long.MIN_VALUE;
        if (remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_TIMESTAMP)) {
            timeStampForMessageContentToSave = Long.parseLong(remoteMessage.getData().get(PUSH_MESSAGE_KEY_TIMESTAMP));
        }

        Logger.debug(TAG, "handleMessageWithSingleRecipient toJid: " + pushToJid);

        ContactMethod fromContactMethod = null;
        if (contact != null && contact.getJidContactMethod() != null) {
            fromContactMethod = contact.getJidContactMethod();
        } else {
            fromContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(pushFromJid);
        }

        if (fromContactMethod == null) {
            return;
        }

        // Same other-party swap as in the other handlers, using the logged-in user's current
        // persona.
        if (fromContactMethod.getPersona() == null && fromContactMethod.getContact() == null && TextUtils.isEmpty(pushConversationId)) {
            fromContactMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(fromContactMethod),
                    gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
        }

        if ((contact == null
                && (fromContactMethod.getContact() == null || TextUtils.isEmpty(fromContactMethod.getContact().getId()))
                && (fromContactMethod.getPersona() == null || TextUtils.isEmpty(fromContactMethod.getPersona().getId()))
                && (JidUtil.getJidType(pushFromJid) != 1||gartabexAPI.getContactsService().isContactLoading()))) {
            addMessageToQueue(remoteMessage, false);
        } else {
            Conversation conversation = gartabexAPI.getMessageService().getConversation(fromContactMethod);

            MessageImpl messageContentToSave;
            // A non-empty "mc" entry gives a multimedia message whose mime type and asset type
            // come from the push type. Otherwise a text message is built, with an empty
            // conversation ID when no conversation is found. Example: type 2 with media gives
            // "audio/mp4" and WalkieTalkie.
            if (pushMediaContent != null && !TextUtils.isEmpty(pushMediaContent)) {
                messageContentToSave = new MultiMediaMessageImpl(
                        TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID,
                        conversation != null ? conversation.getId() : "",
                        fromContactMethod,
                        pushBodyContent,
                        true, pushMediaContent,
                        pushSMSUrl,
                        getMimeTypeFromPushType(pushMessageType),
                        getMessageType(pushMessageType),
                        TextUtils.isEmpty(pushMediaCipherKey) ? "" : pushMediaCipherKey
                );
            } else if (conversation != null) {
                messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, conversation.getId(), fromContactMethod, pushBodyContent, true);
            } else {
                messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, "", fromContactMethod, pushBodyContent, true);
            }
            Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
            Logger.debug(TAG, "handleMessageWithSingleRecipient gartabexAPI.getMessageService().getOpenConversation() " + openConversation);

            String conversationId = (conversation != null ? conversation.getId() : "");
            // The conversation that is open on screen gets no notification here, and it is saved
            // only on the disconnected path further down.
            if (openConversation == null || !openConversation.getId().equals(conversationId)) {
                if (messageContentToSave instanceof MultiMediaMessage) {
                    // A null asset type (push type 6, or above 7) leads to the unknown-media
                    // notification. Otherwise the mime prefix picks image, audio or video, and
                    // anything else goes to the text notification. Example: type 0 with media has
                    // mime "" and so gets the text notification.
                    if (getMessageType(pushMessageType) != null) {
                        String mimeTypeString = ((MultiMediaMessage) messageContentToSave).getMimeType();
                        if (mimeTypeString.startsWith("image")) {
                            gartabexAPI.getNotificationHandler().createImageMessageNotification(conversation, messageContentToSave);
                        } else if (mimeTypeString.startsWith("audio")) {
                            gartabexAPI.getNotificationHandler().createAudioMessageNotification(conversation, messageContentToSave);
                        } else if (mimeTypeString.startsWith("video")) {
                            gartabexAPI.getNotificationHandler().createVideoMessageNotification(conversation, messageContentToSave);
                        } else {
                            gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, messageContentToSave);
                        }
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, messageContentToSave);
                    }
                } else {
                    if (getMessageType(pushMessageType) != null) {
                        gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, messageContentToSave);
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, messageContentToSave);
                    }
                }

                // Multimedia is stored only when the push has a "tj" key, the mime type is image,
                // audio or video, and both a message ID and a conversation exist. A multimedia
                // push without "tj" goes through the text save instead.
                if (messageContentToSave instanceof MultiMediaMessage && remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
                    if (getMessageType(pushMessageType) != null) {
                        String mimeTypeString = ((MultiMediaMessage) messageContentToSave).getMimeType();
                        if (mimeTypeString.startsWith("image") || mimeTypeString.startsWith("audio") || mimeTypeString.startsWith("video")) {
                            if (!TextUtils.isEmpty(pushMessageID) && conversation != null) {
                                // clearPushMessageBody empties "sent you a picture" bodies. Any
                                // other body then loses everything up to its first colon. Example:
                                // "Ann: see this" is stored as "see this".
                                pushBodyContent = clearPushMessageBody(pushBodyContent, pushFromJid, fromContactMethod);
                                gartabexAPI.getMessageService().saveMultiMediaMessageFromPush(pushMessageID,
                                        conversation.getId(),
                                        (!TextUtils.isEmpty(pushBodyContent) && pushBodyContent.contains(":"))
                                                ? pushBodyContent.substring(pushBodyContent.indexOf(':') + 1).trim()
                                                : pushBodyContent,
                                        pushFromJid,
                                        pushToJid,
                                        pushMediaContent,
                                        pushSMSUrl,
                                        getMimeTypeFromPushType(pushMessageType),
                                        getMessageType(pushMessageType),
                                        TextUtils.isEmpty(pushMediaCipherKey) ? "" : pushMediaCipherKey,
                                        (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                            }
                        }
                    }
                } else {
                    // A text save needs both a message ID and a conversation. Without them nothing
                    // is stored, but the push is still marked handled.
                    if (!TextUtils.isEmpty(pushMessageID) && conversation != null) {
                        gartabexAPI.getMessageService().saveTextMessageFromPush(pushMessageID,
                                conversation.getId(),
                                (!TextUtils.isEmpty(pushBodyContent) && pushBodyContent.contains(":"))
                                        ? pushBodyContent.substring(pushBodyContent.indexOf(':') + 1).trim()
                                        : pushBodyContent,
                                pushFromJid,
                                pushToJid,
                                (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                    }
                }
            } else {
                // With the conversation open, the push is saved only while the message service is
                // disconnected, and no notification is shown.
                if (!gartabexAPI.getMessageService().isConnected()) {
                    if (messageContentToSave instanceof MultiMediaMessage && remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_TO_JID)) {
                        if (getMessageType(pushMessageType) != null) {
                            String mimeTypeString = ((MultiMediaMessage) messageContentToSave).getMimeType();
                            if (mimeTypeString.startsWith("image") || mimeTypeString.startsWith("audio") || mimeTypeString.startsWith("video")) {
                                if (!TextUtils.isEmpty(pushMessageID) && conversation != null) {
                                    pushBodyContent = clearPushMessageBody(pushBodyContent, pushFromJid, fromContactMethod);

                                    gartabexAPI.getMessageService().saveMultiMediaMessageFromPush(pushMessageID,
                                            conversation.getId(),
                                            (!TextUtils.isEmpty(pushBodyContent) && pushBodyContent.contains(":"))
                                                    ? pushBodyContent.substring(pushBodyContent.indexOf(':') + 1).trim()
                                                    : pushBodyContent,
                                            pushFromJid,
                                            pushToJid,
                                            pushMediaContent,
                                            pushSMSUrl,
                                            getMimeTypeFromPushType(pushMessageType),
                                            getMessageType(pushMessageType),
                                            TextUtils.isEmpty(pushMediaCipherKey) ? "" : pushMediaCipherKey,
                                            (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                                }
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(pushMessageID) && conversation != null) {
                            gartabexAPI.getMessageService().saveTextMessageFromPush(pushMessageID,
                                    conversation.getId(),
                                    (!TextUtils.isEmpty(pushBodyContent) && pushBodyContent.contains(":"))
                                            ? pushBodyContent.substring(pushBodyContent.indexOf(':') + 1).trim()
                                            : pushBodyContent,
                                    pushFromJid,
                                    pushToJid,
                                    (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                        }
                    }
                }
            }

            // Marking the push handled may process the next queued push on this same call stack
            // before returning.
            markMessageHandledAndContinue(remoteMessage);
        }
    }

    /**
     * Runs after a group conversation refresh, before the push is marked handled. It drops
     * the push when the conversation or author is unknown, or when the author is not a member. An
     * open conversation is refreshed instead of notified. This method does not save the message.
     */
    final void handleMessageWithMultiRecipient(String conversationId, Conversation conversation, RemoteMessage messageContent) {
        String pushTrigger = messageContent.getData().get(PUSH_MESSAGE_KEY_PUSH_TYPE);
        int pushMessageType = GeneralUtil.parseInteger(pushTrigger, 0);

        String pushFromJid = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_FROM_JID)
                : "";
        String pushMediaContent = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
                : "";
        String pushMediaCipherKey = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
                : "";
        String pushMessageID = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_MESSAGE_ID)
                : "";

        String pushBodyContent = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_BODY)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_BODY)
                : "";
        String pushSMSUrl = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_SMS_URL)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_SMS_URL)
                : "";

        Logger.debug(TAG, "handleMessageWithMultiRecipient conversation: " + conversation);

        // A null conversation ends the method without notifying. ConversationRefreshListener still
        // marks the push handled afterwards.
        if (conversation != null) {
            Logger.debug(TAG, "handleMessageWithMultiRecipient conversation: " + conversation
                    + ", conversation ID: " + conversationId
                    + ", messageContent: " + messageContent);

            ContactMethod authorContactMethod = null;
            // The author must be known by jid. This path has no contact parameter, no other-party
            // swap and no parking.
            authorContactMethod = gartabexAPI.getContactsService().getContactMethodByJid(pushFromJid);

            if (authorContactMethod == null) {
                return;
            }
            // check if the author is a member of the group conversation, move on if not
            if (!ConversationUtils.isContactMethodInGroupMMSConvo(conversation.getContactMethods(), authorContactMethod)) {
                return;
            }

            Logger.debug(TAG, "handleMessageWithMultiRecipient pushFromJid: " + pushFromJid
                    + ", authorContactMethod: " + authorContactMethod);
            // The message object is built only to feed the notification calls below.
            MessageImpl messageContentToSave = null;
            if (pushMediaContent != null && !TextUtils.isEmpty(pushMediaContent)) {
                messageContentToSave = new MultiMediaMessageImpl(
                        TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID,
                        conversation.getId(),
                        authorContactMethod,
                        pushBodyContent,
                        true,
                        pushMediaContent,
                        pushSMSUrl,
                        getMimeTypeFromPushType(pushMessageType),
                        getMessageType(pushMessageType),
                        TextUtils.isEmpty(pushMediaCipherKey) ? "" : pushMediaCipherKey);
            } else if (conversation != null) {
                messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, conversation.getId(), authorContactMethod, pushBodyContent, true);
            } else {
                messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, "", authorContactMethod, pushBodyContent, true);
            }

            Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
            Logger.debug(TAG, "handleMessageWithMultiRecipient gartabexAPI.getMessageService().getOpenConversation() " + openConversation);

            // The notification choice follows the same rules as the one-to-one path: a null asset
            // type gives the unknown-media notification, otherwise the mime prefix decides.
            if (openConversation == null || !openConversation.getId().equals(conversationId)) {
                if (messageContentToSave instanceof MultiMediaMessage) {
                    if (getMessageType(pushMessageType) != null) {
                        String mimeTypeString = ((MultiMediaMessage) messageContentToSave).getMimeType();
                        if (mimeTypeString.startsWith("image")) {
                            gartabexAPI.getNotificationHandler().createImageMessageNotification(conversation, messageContentToSave);
                        } else if (mimeTypeString.startsWith("audio")) {
                            gartabexAPI.getNotificationHandler().createAudioMessageNotification(conversation, messageContentToSave);
                        } else if (mimeTypeString.startsWith("video")) {
                            gartabexAPI.getNotificationHandler().createVideoMessageNotification(conversation, messageContentToSave);
                        } else {
                            gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, messageContentToSave);
                        }
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, messageContentToSave);
                    }
                } else {
                    if (getMessageType(pushMessageType) != null) {
                        gartabexAPI.getNotificationHandler().createTextMessageNotification(conversation, messageContentToSave);
                    } else {
                        Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                        gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, messageContentToSave);
                    }
                }
            } else {
                if (openConversation != null && conversationId.equalsIgnoreCase(openConversation.getId())) {
                    Logger.debug(TAG, "gartabexAPI.getMessageService().refreshConversation, conversationid: " + conversationId);
                    gartabexAPI.getMessageService().refreshConversation(conversation);
                }
            }
        }
    }

    /**
     * Renders a push whose content is not displayed natively. With a logged-in user and a
     * resolvable sender, it shows the unknown-media notification and stores placeholder text,
     * unless the conversation is open. Unlike the other handlers it never parks a push: a sender
     * that cannot be matched is dropped. It does not mark the push handled; its callers do that.
     */
    public void showUnsupportedMedia(RemoteMessage messageContent, Contact contact) {
        String pushTrigger = messageContent.getData().get(PUSH_MESSAGE_KEY_PUSH_TYPE);
        int pushMessageType = GeneralUtil.parseInteger(pushTrigger, 0);

        String pushFromJid = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_FROM_JID)
            : "";
        String pushMediaContent = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_MEDIA_CONTENT)
            : "";
        String pushSMSUrl = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_SMS_URL)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_SMS_URL)
            : "";
        String pushMediaCipherKey = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_MEDIA_CIPHER_KEY)
            : "";
        String pushMessageID = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_MESSAGE_ID)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_MESSAGE_ID)
            : "";
        String pushToJid = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_TO_JID)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_TO_JID)
            : "";
        String pushConversationId = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_CONVERSATION_ID)
            : "";
        String pushBodyContent = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_BODY)
            ? messageContent.getData().get(PUSH_MESSAGE_KEY_BODY)
            : "";
        long timeStampForMessageContentToSave = Long.MIN_VALUE;
        if (messageContent.getData().containsKey(PUSH_MESSAGE_KEY_TIMESTAMP)) {
            timeStampForMessageContentToSave = Long.parseLong(messageContent.getData().get(PUSH_MESSAGE_KEY_TIMESTAMP));
        }

        if (gartabexAPI.getUserService().getLoggedInUser() != null) {
            ContactMethod fromCMethod = null;
            if (contact != null && contact.getJidContactMethod() != null) {
                fromCMethod = contact.getJidContactMethod();
            } else {
                fromCMethod = gartabexAPI.getContactsService().getContactMethodByJid(pushFromJid);
            }

            if (fromCMethod == null) {
                return;
            }

            if (fromCMethod.getPersona() == null && fromCMethod.getContact() == null && TextUtils.isEmpty(pushConversationId)) {
                fromCMethod = ConversationUtils.findOtherParty(gartabexAPI.getMessageService().getConversation(fromCMethod), gartabexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            }

            // This condition is the exact negation of the parking rule used in the other handlers.
            // Only senders those paths would handle at once get past it.
            if (contact != null
                    || (fromCMethod.getContact() != null && !TextUtils.isEmpty(fromCMethod.getContact().getId()))
                    || (fromCMethod.getPersona() != null && !TextUtils.isEmpty(fromCMethod.getPersona().getId()))
                    || (JidUtil.getJidType(pushFromJid) == 1 && !gartabexAPI.getContactsService().isContactLoading())) {

                Conversation conversation = gartabexAPI.getMessageService().getConversation(fromCMethod);

                MessageImpl messageContentToSave = null;
                if (pushMediaContent != null && !TextUtils.isEmpty(pushMediaContent)) {
                    messageContentToSave = new MultiMediaMessageImpl(
                            TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID,
                            conversation != null ? conversation.getId() : "",
                            fromCMethod,
                            pushBodyContent,
                            true,
                            pushMediaContent,
                            pushSMSUrl,
                            getMimeTypeFromPushType(pushMessageType),
                            getMessageType(pushMessageType),
                            TextUtils.isEmpty(pushMediaCipherKey) ? "" : pushMediaCipherKey
                    );
                } else if (conversation != null) {
                    messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, conversation.getId(), fromCMethod, pushBodyContent, true);
                } else {
                    messageContentToSave = new MessageImpl(TextUtils.isEmpty(pushMessageID) ? "" : pushMessageID, "", fromCMethod, pushBodyContent, true);
                }

                Conversation openConversation = gartabexAPI.getMessageService().getOpenConversation();
                Logger.debug(TAG, "gartabexAPI.getMessageService().getOpenConversation() " + openConversation);

                String conversationId = (conversation != null ? conversation.getId() : "");
                if (openConversation == null || !openConversation.getId().equals(conversationId)) {

                    Logger.debug(TAG, "gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification, getMessageType(pushMessageType): " + getMessageType(pushMessageType));
                    gartabexAPI.getNotificationHandler().createUnknownMediaMessageNotification(conversation, messageContentToSave);

                    // A multimedia push stores its SMS asset text, or the
                    // unsupported_media_type_string resource when that text is empty, and needs
                    // only a conversation. A text push also needs a message ID and stores the body
                    // after its first colon, or "" when there is no colon. Example: "Ann: hi"
                    // stores "hi", while "hi" stores "".
                    if (messageContentToSave instanceof MultiMediaMessage) {
                        String messageToSaveString = ((MultiMediaMessage) messageContentToSave).getSmsAsset() != null && ((MultiMediaMessage) messageContentToSave).getSmsAsset().length() > 0
                            ? ((MultiMediaMessage) messageContentToSave).getSmsAsset()
                            : getString(R.string.unsupported_media_type_string);

                        Logger.debug(TAG, "gartabexAPI.getMessageService().saveTextMessageFromPush, getMessageType(pushMessageType): "
                                + getMessageType(pushMessageType) + ", messageToSave: " + messageToSaveString);
                        if (conversation != null) {
                            gartabexAPI.getMessageService().saveTextMessageFromPush(pushMessageID,
                                    conversation.getId(),
                                    messageToSaveString,
                                    pushFromJid,
                                    pushToJid,
                                    (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                        }
                    } else {
                        if (!TextUtils.isEmpty(pushMessageID) && conversation != null) {
                            Logger.debug(TAG, "gartabexAPI.getMessageService().saveTextMessageFromPush, getMessageType(pushMessageType): "
                                    + getMessageType(pushMessageType) + ", !TextUtils.isEmpty(messageId) && conversation != null");
                            gartabexAPI.getMessageService().saveTextMessageFromPush(pushMessageID,
                                    conversation.getId(),
                                    (!TextUtils.isEmpty(pushBodyContent) && pushBodyContent.contains(":"))
                                            ? pushBodyContent.substring(pushBodyContent.indexOf(':') + 1).trim()
                                            : "",
                                    pushFromJid,
                                    pushToJid,
                                    (timeStampForMessageContentToSave == Long.MIN_VALUE) ? System.currentTimeMillis() : timeStampForMessageContentToSave);
                        }
                    }
                }
            }
        }
    }

    // Returns an empty body for "sent you a picture" pushes, otherwise the body as received
    private String clearPushMessageBody(String messageToSave, String pushFromJid, ContactMethod fromCMethod) {
        // bodyText is a working copy holding the body after its first colon. Only the "sent you a
        // picture" test changes the result; the method otherwise returns the body it received.
        String bodyText = messageToSave;
        if (!TextUtils.isEmpty(messageToSave) && messageToSave.contains(":")) {
            bodyText = messageToSave.substring(messageToSave.indexOf(':') + 1).trim();
        }
        if (JidUtil.isJid(pushFromJid)) {
            if (JidUtil.getJidType(pushFromJid) == 1) {
                // The jid's node, such as the number in "15551234567@domain", must appear at the
                // very start of the stripped body.
                String jidName = JidUtil.verifyAndSplitJid(pushFromJid)[0];
                if (bodyText.contains(jidName) && bodyText.indexOf(jidName) == 0) {
                    String[] messageBodyArray = null;
                    try {
                        // split takes a regular expression, so a node containing metacharacters,
                        // such as a leading "+", throws PatternSyntaxException; the error is
                        // logged and the body is kept. Example: "Bob: 15551234567 sent you a
                        // picture" splits into "" and " sent you a picture", so the method returns
                        // "".
                        messageBodyArray = bodyText.split(jidName);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    if (messageBodyArray != null && messageBodyArray.length > 1) {
                        if (messageBodyArray[1].trim().startsWith("sent you a picture")) {
                            return "";
                        }
                    }
                }
            } else if (JidUtil.getJidType(pushFromJid) == 0) {
                String displayName = "";
                if (fromCMethod != null && fromCMethod.getPersona() != null
                        && !TextUtils.isEmpty(fromCMethod.getPersona().getDisplayName())) {
                    displayName = fromCMethod.getPersona().getDisplayName();
                } else if (fromCMethod != null && fromCMethod.getContact() != null
                        && !TextUtils.isEmpty(fromCMethod.getContact().getDisplayName())) {

                        displayName = fromCMethod.getContact().getDisplayName();
                }

                if (!TextUtils.isEmpty(bodyText) && bodyText.contains(displayName) && bodyText.indexOf(displayName) == 0) {
                    try {
                        bodyText.split(displayName);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }
        return messageToSave;
    }

    /**
     * Routes a bracketed recipient list. One entry goes to the single-recipient path; more than
     * one is treated as a group message. A group push is parked, then the message service is asked
     * to refresh its conversation, and ConversationRefreshListener later notifies and unparks it.
     * Without a conversation ID, a group push is neither parked nor marked handled.
     */
    private void handleToJidArrayList(RemoteMessage remoteMessage, Contact contact, List<String> toJidList) {
        if (toJidList != null && toJidList.size() > 0) {
            if (toJidList.size() == 1) {
                Logger.debug(TAG, "handleToJidArrayList messageContent.getStringArrayList(PUSH_MESSAGE_KEY_TO_JID).get(0): "
                        + toJidList.get(0));
                handleMessageWithSingleRecipient(remoteMessage, contact, toJidList.get(0));
            } else {
                // lets add the message to queue so that we can retry later and then do refresh
                // lets fetch the conversation id
                String conversationId = remoteMessage.getData().containsKey(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                        ? remoteMessage.getData().get(PUSH_MESSAGE_KEY_CONVERSATION_ID)
                        : "";
                if (!TextUtils.isEmpty(conversationId)) {
                    Logger.debug(TAG, "handleToJidArrayList This is a group message, Let's refresh the conversation from MHS or check memory. remoteMessage: " + remoteMessage + ", conversationID: " + conversationId);
                    // Parking comes before the refresh call so the push is already queued when the
                    // refresh callback removes it.
                    addMessageToQueue(remoteMessage, false);
                    // The push travels with the refresh request and returns as messageContent in
                    // ConversationRefreshListener.onConversationRefreshed, which acts only on a
                    // RemoteMessage.
                    gartabexAPI.getMessageService().refreshMessagesWithConversationId(conversationId, remoteMessage);
                }
            }
        } else {
            Logger.debug(TAG, "handleToJidArrayList toJidList is null or size 0: " + toJidList);
        }
    }

    /**
     * Tears down a ringing call: it closes the in-app call screen, removes the failed-calling
     * notification, cancels the timer and unregisters the pick-up receiver. It is called for
     * missed-call pushes and by RingingCountDownTimer.onFinish. LocalBroadcastManager ignores an
     * unregister for a receiver it does not hold, so a second call does nothing more than the
     * first.
     */
    final void dismissCall(String callingFromNumber) {
        gartabexAPI.getCallingService().dismissInAppCallActivity(callingFromNumber);
        gartabexAPI.getNotificationHandler().removeFailedCallingNotification();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Retries parked pushes when contact data changes. Only onContactsLoaded and onContactUpdated
     * act; the other callbacks are empty.
     */
    private ContactsListener contactsListener = new ContactsListener() {

        @Override
        public void onContactsLoaded(List<Contact> contacts) {
            Logger.debug(TAG, "onContactsLoaded() -> all contacts LOADED");
            // Iterates a snapshot. Pushes already handled through the chain are skipped.
            for (RemoteMessage remoteMessage : unhandledMessages) {
                if (!unhandledMessages.contains(remoteMessage)) {
                    continue;
                }
                Logger.debug(TAG, "onContactUpdated() -> found message content for unhandled message");
                // Each retry may park the push again, or chain into the queue head through
                // markMessageHandledAndContinue.
                handleIncomingMessage(remoteMessage);
            }
        }

        // Retries the first parked push whose "fj" equals the updated contact's jid address,
        // passing that contact. The parking rules require a null contact, so this retry is not
        // parked again. Later pushes from the same sender wait for the chain that starts when this
        // one is marked handled.
        @Override
        public void onContactUpdated(Contact contact) {
            for (RemoteMessage remoteMessage : unhandledMessages) {
                if (!TextUtils.isEmpty(remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID))
                        && contact != null && contact.getJidContactMethod() != null && !TextUtils.isEmpty(contact.getJidContactMethod().getAddress())
                        && !TextUtils.isEmpty(remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID))
                        && contact.getJidContactMethod().getAddress().equals(remoteMessage.getData().get(PUSH_MESSAGE_KEY_FROM_JID))) {

                    Logger.debug(TAG, "onContactUpdated() -> found message content for unhandled message");
                    handleIncomingMessage(remoteMessage, contact);
                    break;
                }
            }
        }

        @Override
        public void onFrequentPeopleLoaded(List<ContactMethod> frequentContacts) {

        }

        @Override
        public void onContactsMatchCompleted() {

        }

        @Override
        public void onContactsUpdated(List<Contact> contacts) {

        }

        @Override
        public void onFavoritesContactsLoaded(List<ContactMethod> favorites) {

        }

        @Override
        public void onFavoritesUpdated() {

        }

        @Override
        public void onContactMatchCompleted(Contact contact) {

        }

        @Override
        public void onContactMethodUpdated(ContactMethod contactMethod) {

        }

        @Override
        public void onSearchFinished(Persona persona, ContactMethod contactMethod) {

        }

        @Override
        public void onPersonasLoaded(List<Persona> personas) {

        }
    };

    /**
     * Removes the push, which does nothing if it was never queued, then restarts the queue head,
     * or calls stopSelf when the queue is empty. Example: with A and B queued, finishing A
     * dispatches B, and finishing B stops the service. If the head is parked again,
     * addMessageToQueue adds nothing and the chain ends there.
     */
    final void markMessageHandledAndContinue(RemoteMessage remoteMessage) {
        unhandledMessages.remove(remoteMessage);
        if (unhandledMessages.size() > 0) {
            handleIncomingMessage(unhandledMessages.get(0));
        } else {
            Logger.debug(TAG, "markMessageHandledAndContinue() -> stopSelf()");
            stopSelf();
        }
    }

    /**
     * Appends a push only if it is not already present. When dispatchImmediatelyIfPossible is
     * true, it also dispatches the push at once.
     */
    private void addMessageToQueue(RemoteMessage remoteMessage, boolean dispatchImmediatelyIfPossible) {
        if (!unhandledMessages.contains(remoteMessage)) {
            unhandledMessages.add(remoteMessage);
        }
        if (dispatchImmediatelyIfPossible) {
            handleIncomingMessage(remoteMessage);
        }
    }

    /**
     * On a successful login, restarts processing at the queue head, whose handling then chains
     * through the rest. The other callbacks are empty.
     */
    private AuthenticationListener authListener = new AuthenticationListener() {

        @Override
        public void onLoginSuccess(User user, boolean newAccount, boolean isPinUpdateRequired) {
            Logger.debug(TAG, "onLoginSuccess() -> unhandled messages size:" + unhandledMessages.size());

            if (unhandledMessages.size() > 0) {
                handleIncomingMessage(unhandledMessages.get(0));
            }
        }

        @Override
        public void onLoginFailed(int code, int errorStatusCode) {
        }

        @Override
        public void onLoggedOut(User user, int code) {
        }

        @Override
        public void onRegistrationSuccess() {
        }

        @Override
        public void onRegistrationFailed(int code, int errorStatusCode) {
        }
    };

    /**
     * True when "fj" is a non-empty jid and "body" is non-empty. It gates the chat, game and
     * NpConvo branches.
     */
    private boolean validateMessageNotificationContent(RemoteMessage messageContent) {
        String pushBodyContent = messageContent.getData().get(PUSH_MESSAGE_KEY_BODY);
        String pushFromJid = messageContent.getData().get(PUSH_MESSAGE_KEY_FROM_JID);

        if (!TextUtils.isEmpty(pushFromJid)
                && !TextUtils.isEmpty(pushBodyContent)
                && JidUtil.isJid(pushFromJid)) {
            return true;
        }

        return false;
    }

    /**
     * A ringing push needs non-empty "body", "fn", "pid" and "ch". "fj" is not consulted, so a
     * ringing push that names its sender only in "fj" fails this check.
     */
    private boolean validateIncomingCallNotificationContent(RemoteMessage messageContent) {
        String pushBodyContent = messageContent.getData().get(PUSH_MESSAGE_KEY_BODY);
        String callingFromNumber = messageContent.getData().get(PUSH_CALLING_FROM_NUMBER);
        String pickUpId = messageContent.getData().get(PUSH_CALLING_PICKUP_ID);
        String callingHost = messageContent.getData().get(PUSH_CALLING_CALL_HOST);

        if (!TextUtils.isEmpty(callingFromNumber) && !TextUtils.isEmpty(pushBodyContent) &&
                !TextUtils.isEmpty(pickUpId) && !TextUtils.isEmpty(callingHost)) {
            return true;
        }

        return false;
    }

    /**
     * Takes the sender from "fj" whenever that key exists, even with an empty value, and falls
     * back to "fn" only when "fj" is absent.
     */
    private boolean validateCallingNotificationContent(RemoteMessage messageContent) {
        String pushBodyContent = messageContent.getData().get(PUSH_MESSAGE_KEY_BODY);
        String pushFromJid = messageContent.getData().containsKey(PUSH_MESSAGE_KEY_FROM_JID)
                ? messageContent.getData().get(PUSH_MESSAGE_KEY_FROM_JID)
                : messageContent.getData().get(PUSH_CALLING_FROM_NUMBER);

        if (!TextUtils.isEmpty(pushFromJid) && !TextUtils.isEmpty(pushBodyContent)) {
            return true;
        }

        return false;
    }

    /**
     * Maps a push type to a MultiMediaAssetType name: negatives and 0, 1, 3 and 4 give Message, 2
     * gives WalkieTalkie, 5 StickersLol and 7 Stickers. Type 6 and anything above 7 give null,
     * which the handlers treat as unknown media.
     */
    private String getMessageType(int pushMessageType) {
        if (pushMessageType< 0) {
            return ImageLoaderService.MultiMediaAssetType.Message.toString();
        }
        switch(pushMessageType) {
            case 0:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case 1:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case 2:
                return ImageLoaderService.MultiMediaAssetType.WalkieTalkie.toString();
            case 3:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case 4:
                return ImageLoaderService.MultiMediaAssetType.Message.toString();
            case 5:
                return ImageLoaderService.MultiMediaAssetType.StickersLol.toString();
            case 7:
                return ImageLoaderService.MultiMediaAssetType.Stickers.toString();
        }
        return null;
    }

    /**
     * Returns "" when no user is logged in or the user has no currency type. That empty value
     * suppresses the earning notification.
     */
    private String getCurrencyOfLoggedInUser() {
        return gartabexAPI.getUserService().getLoggedInUser() != null && gartabexAPI.getUserService().getLoggedInUser().getCurrencyType() != null
                ? getCurrencySymbol(gartabexAPI.getUserService().getLoggedInUser().getCurrencyType())
                : "";
    }

    /**
     * Tries java.util.Currency first; an invalid code throws and is logged. An empty result falls
     * back to CurrencyUtil. Currency.getSymbol depends on the default locale, so USD may come out
     * as "$" or "US$".
     */
    private String getCurrencySymbol(String currencyType) {
        String symbol = "";
        try {
            symbol = Currency.getInstance(currencyType).getSymbol();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return TextUtils.isEmpty(symbol)
                ? CurrencyUtil.getCurrencySymbolForCode(currencyType)
                : symbol;
    }

    /**
     * Gives the mime type stored with a multimedia push: 1 jpeg, 2 mp4 audio, 3 any video, 4 gif,
     * 5 and 7 png. It returns "" for 0, negatives, 6 and anything above 7. The handlers compare
     * only the image, audio or video prefix, so "" leads to the text notification.
     */
    private String getMimeTypeFromPushType (int pushMessageType) {
        if (pushMessageType > 0) {
            switch (pushMessageType) {
                case 1: return "image/jpeg";
                case 2: return "audio/mp4";
                case 3: return "video/*";
                case 4: return "image/gif";
                case 5: return "image/png";
                case 7: return "image/png";
                default: return "";
            }
        }
        return "";
    }
}
