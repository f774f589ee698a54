/*
 * Builds and posts the app's status-bar notifications: incoming text, media, audio, video and
 * voicemail messages, missed, failed and ongoing calls, earnings, delivery failures, and account
 * prompts. Each create method fills a NotificationCompat builder and records the item in shared
 * tallies (numMessages, notifMessage, autoNotification, notifMissedCalls). It then hands the
 * builder to an avatar loader, which posts at once through a showNotification variant or asks the
 * ImageLoaderService for a bitmap and posts later from imageLoadingListener. The message create
 * methods pass the single id MESSAGE_NOTIFICATION and rebuild its content from the tallies on
 * every message, so the clear and remove methods reset those tallies as well as cancelling the id.
 * getInstance builds one shared instance with the three-argument constructor, which also creates
 * the channels; registerImageLoader must run before avatar callbacks can arrive.
 */
package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import com.gartabex.ads.NotificationEarningInterface;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import android.text.Html;
import android.text.TextUtils;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.MultiMediaMessage;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.services.BackgroundMessagingService;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.util.Util;
import java.util.HashSet;
import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.services.PushVoiceNotesService;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.ProfileCallHistoryActivity;
import com.gartabex.android.interfaces.VideoCallback;
import com.gartabex.data.CallLog;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.util.RegexUtils;
import java.io.File;
import android.graphics.Canvas;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.GameMessage;
import android.os.PowerManager;
import android.app.KeyguardManager;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.services.BackgroundCallingService;
import com.gartabex.android.services.BackgroundQuickReplyService;
import com.gartabex.android.services.DirectReplyService;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.util.EntitlementUtil;
import pub.devrel.easypermissions.EasyPermissions;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.format.DateUtils;

public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    /**
     * Used both as the log tag and as the tag of every wake lock this class acquires.
     */
    public static final String TAG = NotificationHandler.class.getName();
    /**
     * Sentinel for "nothing posted" in unknownNotification, freshInstallNotification and
     * logoutNotification; clearUnknownNotifications compares against it before cancelling.
     */
    public static final int UNKNOWN_NOTIFICATION = -1;
    /**
     * Fixed notification ids. The notification manager keeps one entry per id, so posting again
     * with the same id replaces what is shown instead of adding a second entry; the counters and
     * tallies below make that one entry summarise many events.
     */
    public static final int IN_CALL_NOTIFICATION = 7331;
    public static final int MESSAGE_NOTIFICATION = 9331;
    public static final int DELIVERY_FAILED_NOTIFICATION = 9001;
    public static final int EARNINGS_NOTIFICATION = 8331;
    public static final int MISSED_CALL = 1338;
    public static final int FAILED_INCOMING_CALL_NOTIFICATION = 1339;
    public static final int VOICE_MAIL = 1340;
    /**
     * Channel ids registered in the constructor. The builders in this class pass these same values
     * as string literals to setChannelId, so a change here must be repeated at each of those calls
     * or notifications will target a channel that was never created.
     */
    public static final String MARKETING_CHANNEL_ID = "marketing_channel_id";
    public static final String ACTIVE_CALL_CHANNEL_ID = "active_call_channel_id";
    public static final String CALLING_CHANNEL_ID = "calling_channel_id";
    public static final String MESSAGE_CHANNEL_ID = "messages_channel_id";
    public static final String EARNING_CHANNEL_ID = "earn_channel_id";
    private static final String MISC_GROUP = "com.gartabex.android.MESSAGE_GROUP";
    private static final int VIBRATION_DURATION = 500;
    private static final int STATIC_CALL_NOTIFICATION_DELAY = 900;
    private static final int NOTIFICATIONS_TO_STACK = 5;

    private static final String KEY_TEXT_REPLY = "key_text_reply";
    /**
     * Result key of the shared remoteInput built in the constructor, used by the car reply actions
     * and the wear voice-reply actions.
     */
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    private static final String MESSAGE_GROUP = "com.gartabex.android.MESSAGE_GROUP";

    private static final int WAKE_LOCK_TIMEOUT = 5000;

    /**
     * The single instance handed out by getInstance; it is set once and never replaced.
     */
    private static NotificationHandler instance;
    /**
     * Running sum of credits across earnings notifications since the last
     * removeEarningNotification; static, so it survives any second instance.
     */
    private static double totalEarningsEarned = 0;

    /**
     * One RemoteInput shared by every car unread-conversation reply action and every wear
     * voice-reply action; it stays null with the one-argument constructor.
     */
    private RemoteInput remoteInput;


    /**
     * Timer that refreshes the elapsed time of a connected call. Non-null only between
     * showNotificationForStaticCalling starting it and removeStaticCallNotification cancelling it;
     * the null check before starting keeps repeated shows from running two timers.
     */
    private CountDownTimer countDownTimer;

    /**
     * Id of the latest simple, join or low-connectivity notification, or UNKNOWN_NOTIFICATION when
     * none is tracked; clearUnknownNotifications cancels it and resets it.
     */
    private int unknownNotification = UNKNOWN_NOTIFICATION;

    /**
     * Holds 1336 once createFreshInstallNotification has run; before that it is
     * UNKNOWN_NOTIFICATION, which is what clearFreshInstallNotification would then cancel.
     */
    private int freshInstallNotification = UNKNOWN_NOTIFICATION;

    /**
     * Holds 1340 once createLogoutNotification has run, otherwise UNKNOWN_NOTIFICATION.
     */
    private int logoutNotification = UNKNOWN_NOTIFICATION;

    /**
     * Receives onEarn from notifyEarningPushToUI; null when no listener is registered, in which
     * case the UI call is skipped.
     */
    private NotificationEarningInterface notificationEarningInterface;

    private Context context;

    /**
     * Set only by the three-argument constructor; the one-argument constructor leaves it null.
     */
    private NotificationManager manager;

    /**
     * Builder of the ongoing call notification. The avatar listener compares a holder's builder
     * with this field by identity, so an avatar that arrives after the call notification was
     * removed or rebuilt is not posted.
     */
    private NotificationCompat.Builder staticCallNotificationBuilder;


    /**
     * One WearableExtender shared by every notification. Backgrounds and actions set for one
     * notification stay on it for the next, until overwritten by the next avatar or cleared by
     * clearActions in showNotification.
     */
    private NotificationCompat.WearableExtender wearableExtender;

    /**
     * One CarExtender shared like wearableExtender; its large icon, colour and unread conversation
     * carry over between notifications until overwritten.
     */
    private NotificationCompat.CarExtender carExtender;

    /**
     * Rebuilt by every message and missed-call notification before being attached through
     * carExtender.
     */
    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;

    /**
     * Toggled by changedToForeground and changedToBackground. With notifications disabled it
     * decides whether sound and vibration still play; it also suppresses delivery-failure
     * notifications and lets incoming calls open InCallActivity directly.
     */
    private boolean isForegrounded = false;

    /**
     * First conversation to receive a Mark as Read action since the last
     * clearPreviousConversation; an empty string means none yet.
     */
    private String previousConversationId = "";

    /**
     * Messages behind the simple, join, fresh-install and logout notifications; the inbox style of
     * simple and join notifications lists from it, and only clearUnknownNotifications empties it.
     */
    private List<MiscelanousNotifications> miscellanousNotificationsList;

    /**
     * Extra keys read by BackgroundQuickReplyService and BackgroundNotificationService from the
     * intents built in showNotification and buildDeleteIntent.
     */
    public static String PERSONA_INTENT_KEY = NotificationHandler.class.getSimpleName() + "persona";

    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";

    public static String CONVERSATION_TITLE_INTENT_KEY = NotificationHandler.class.getSimpleName() + "conversation_title";

    public static String CONVERSATION_MESSAGE_ID_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_id";

    public static String CONVERSATION_MESSAGE_TEXT_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_text";

    public static String CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_timestamp";

    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";

    /**
     * Action of every delete intent from buildDeleteIntent; the service receives
     * NOTIFICATION_ID_INTENT_KEY with it.
     */
    public static String NOTIFICATION_CANCELLED_INTENT_ACTION = "notification_cancelled";

    /**
     * Action of the Mark as Read service intents, which carry the notification id and the
     * conversation id.
     */
    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION = "mark_as_read";

    private static int PIXELATED_BITMAP_SIZE = 12;

    /**
     * The posted ongoing call notification, or null. Both sound methods check it so that during a
     * call a new event only vibrates when vibration is enabled.
     */
    private Notification staticCallNotification;

    /**
     * Non-null only while an earnings notification posted by this instance is shown;
     * removeEarningNotification resets the counters only in that case.
     */
    private Notification earningnotification;

    /**
     * Source of request codes for PendingIntents that share a component and action, so each gets
     * its own PendingIntent instead of overwriting another's extras.
     */
    private Random random;

    /**
     * Ticker lines fed to the car unread conversation; static and synchronized. A synchronized
     * list still needs its lock held while iterating, which is why each loop over it sits in a
     * synchronized block.
     */
    private static List<String> autoNotification = Collections.synchronizedList(new ArrayList<String>());

    private ArrayList<Observer> observers = new ArrayList<Observer>();

    /**
     * Source of user settings (notifications enabled, heads-up, vibration, wake screen, tones,
     * quick reply) and persistence for notificationsMapping.
     */
    private StorageWrapper storageWrapper;

    /**
     * Conversation id to notification id, loaded from storage in the constructor and saved back
     * whenever getNotificationId adds an entry or clearAllNotifications empties it.
     */
    private HashMap<String, Integer> notificationsMapping;

    private ImageLoaderService imageLoaderService;

    /** Number of messages received. */
    public static int numMessages = 0;
    /**
     * Static badge counters for missed calls and earnings, incremented before each post and reset
     * by the clear methods.
     */
    public static int numMissedCalls, numEarnings;

    private boolean zenModeEnabled;

    /**
     * Latest summary line per conversation id. Its size decides between the single-conversation
     * and multi-conversation content intents in showNotification. Hashtable rejects null keys and
     * values, so callers check the conversation id before put.
     */
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();
    /**
     * Latest missed-call line per conversation id; a repeat call from the same conversation
     * replaces its line rather than adding one.
     */
    Hashtable<String, String> notifMissedCalls = new Hashtable<String, String>();
    Hashtable<String, Float> notifEarnings = new Hashtable<String, Float>();

    /**
     * Minimal constructor: manager, storageWrapper, imageLoaderService and remoteInput stay null
     * and no channels are created, so only methods that avoid those fields can be used on such an
     * instance.
     */
    public NotificationHandler(Context context) {
        this.context = context;
        this.miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        this.wearableExtender = new NotificationCompat.WearableExtender();
        this.carExtender = new NotificationCompat.CarExtender();
        this.random = new Random();
    }

    /**
     * Full constructor used by getInstance. It loads the stored id mapping, builds the shared
     * voice-reply RemoteInput and, on Android O or later, registers the five channels before
     * anything is posted to them.
     */
    public NotificationHandler(Context context, ImageLoaderService imageLoaderService, StorageWrapper storageWrapper) {
        this.storageWrapper = storageWrapper;
        this.notificationsMapping = storageWrapper.getPushNotificationsMapping();
        this.context = context;
        this.imageLoaderService = imageLoaderService;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        this.wearableExtender = new NotificationCompat.WearableExtender();
        this.carExtender = new NotificationCompat.CarExtender();
        remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY).setLabel(context.getString(R.string.notification_reply)).build();
        this.random = new Random();

        // Channels exist only from Android O on; earlier versions ignore the channel id set on
        // each builder. Creating a channel id that already exists does not reset the user's
        // settings for it, so running this on each construction is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Message channel //
            String channelName = context.getResources().getString(R.string.messaging_notification_channel);
            // High importance lets message notifications appear as heads-up alerts on O and later.
            NotificationChannel notificationChannel = new NotificationChannel(MESSAGE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);


            // Calling channel //
            channelName = context.getResources().getString(R.string.calling_notification_channel);
            notificationChannel = new NotificationChannel(CALLING_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);


            // Active Call channel //
            channelName = context.getResources().getString(R.string.active_call_notification_channel);
            // IMPORTANCE_LOW posts without sound, so the ongoing call notification, which the call
            // timer reposts every tick, stays quiet.
            notificationChannel = new NotificationChannel(ACTIVE_CALL_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);


            // Earning channel //
            channelName = context.getResources().getString(R.string.earning_notification_channel);
            // Earnings and marketing channels use default importance: they may sound but do not
            // pop up as heads-up alerts.
            notificationChannel = new NotificationChannel(EARNING_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);


            // Marketing channel //
            channelName = context.getResources().getString(R.string.marketing_notification_channel);
            notificationChannel = new NotificationChannel(MARKETING_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns true when the bitmap fits in 1 MiB (1024 * 1024 bytes), not the size itself. For
     * example 512 x 512 ARGB_8888 is 512 * 512 * 4 = 1,048,576 bytes and passes, while 513 x 512
     * fails. KitKat and later use the allocation size, which also counts a reused buffer. The
     * argument must be a Bitmap or the cast throws.
     */
    private boolean getBitmapSize(Object avatarLogo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return ((Bitmap) avatarLogo).getByteCount() <= (1024 * 1024);
        } else {
            return ((Bitmap) avatarLogo).getAllocationByteCount() <= (1024 * 1024);
        }
    }

    /**
     * Synchronized lazy singleton: the first call builds the instance from its arguments, and
     * later calls return it and ignore theirs.
     */
    public static synchronized NotificationHandler getInstance(Context context, ImageLoaderService imageLoaderService, StorageWrapper storageWrapper) {
        if (instance == null) {
            instance = new NotificationHandler(context, imageLoaderService, storageWrapper);
        }

        return instance;
    }

    @Override
    public void registerImageLoader(ImageLoaderService imageLoaderService) {
        this.imageLoaderService = imageLoaderService;
        this.imageLoaderService.addListener(imageLoadingListener);
    }

    @Override
    public void addNotificationEarningInterfaceListener(NotificationEarningInterface notificationEarningInterface) {
        this.notificationEarningInterface = notificationEarningInterface;
    }

    @Override
    public void removeNotificationEarningInterfaceListener() {
        this.notificationEarningInterface = null;
    }

    @Override
    public NotificationEarningInterface getNotificationEarningInterface() {
        return this.notificationEarningInterface;
    }

    @Override
    public void removeNotification(final String conversationId) {

        Logger.debug(TAG, "add/remove -> removeNotification() -> conversationId: " + conversationId + " | notificationID: " + MESSAGE_NOTIFICATION);
        manager.cancel(MESSAGE_NOTIFICATION);
        numMessages = 0;
        numMissedCalls = 0;
        notifMessage.clear();
        notifMissedCalls.clear();
        autoNotification.clear();
    }

    @Override
    public void removeStaticCallNotification() {
        Logger.debug(TAG, "removeStaticCallNotification() ");
        if (staticCallNotification != null) {
            Logger.debug(TAG, "removeStaticCallNotification() staticCallNotification !=null");
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            manager.cancel(IN_CALL_NOTIFICATION);
            staticCallNotification = null;
            staticCallNotificationBuilder = null;
        } else {
            manager.cancel(IN_CALL_NOTIFICATION);
            staticCallNotificationBuilder = null;
        }

    }

    @Override
    public void removeEarningNotification() {
        Logger.debug(TAG, "removeEarningNotification() ");
        if (earningnotification != null){
            manager.cancel(EARNINGS_NOTIFICATION);
            numEarnings = 0;
            totalEarningsEarned = 0;
            earningnotification = null;
        }
    }

    @Override
    public void createLowConnectivityCallNotification(String contactName) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        // Same value as CALLING_CHANNEL_ID.
        mBuilder.setChannelId("calling_channel_id");

        mBuilder.setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.notification_n);

        String title = context.getResources().getString(R.string.low_internet_connection_call);
        String buildedTitle = String.format(title, contactName);

        mBuilder.setContentText(buildedTitle);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        mBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        mBuilder.setTicker(buildedTitle);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
        bigTextStyle.bigText(buildedTitle);
        mBuilder.setStyle(bigTextStyle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NAVIGATE value 2 is the same value showNotificationForCalling sends to HomeActivity.
        resultIntent.putExtra("com.android.gartabex.NAVIGATE", 2);

        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // Storing the id in unknownNotification lets clearUnknownNotifications cancel this
        // notification too.
        unknownNotification = FAILED_INCOMING_CALL_NOTIFICATION;
        // The request code equals the notification id, so re-posting this notice reuses and
        // updates the same PendingIntent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        unknownNotification,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        manager.notify(unknownNotification, notification);
    }

    @Override
    public void removeFailedCallingNotification() {
        manager.cancel(FAILED_INCOMING_CALL_NOTIFICATION);
    }

    /**
     * Line of text plus conversation id for one simple, join, fresh-install or logout event; the
     * conversation id is empty for all but join events.
     */
    private class MiscelanousNotifications {

        private String message;

        private String conversationId;

        private MiscelanousNotifications(String message, final String conversationId) {
            super();
            this.message = message;
            this.conversationId = conversationId;
        }

        public String getMessage() {
            return message;
        }

        public String getConversationId() {
            return conversationId;
        }
    }

    //This class is use to hold the content notification information. This is used when you are waiting the callback of imageloader.
    class NotificationContentHolder {
        NotificationCompat.Builder builder;
        int notificationId;
        String conversationId;
        /**
         * Selects how the avatar listener posts: 0 goes to showNotification for messages, 1 to
         * showNotificationForCalling; other values post nothing.
         */
        int notificationType;

        public NotificationContentHolder(final NotificationCompat.Builder builder, final int notificationId, final String conversationId, final int notificationType) {
            super();
            this.builder = builder;
            this.notificationId = notificationId;
            this.conversationId = conversationId;
            this.notificationType = notificationType;
        }

        @Override
        public String toString() {
            return "notificationId: " + notificationId + " | conversationId: " + conversationId;
        }
    }

    //This class is use to hold the text content notification information. This is used when you are waiting the callback of imageloader.
    class NotificationTextContentHolder {
        NotificationCompat.Builder builder;
        int notificationId;
        String conversationId;
        int notificationType;

        /**
         * Passed to showNotification, which puts it in the quick-reply intent; a Contact may be
         * stored here because Contact is used as a Persona.
         */
        Persona persona;
        Conversation conversation;
        Message message;

        public NotificationTextContentHolder(final NotificationCompat.Builder builder, final int notificationId, final String conversationId, final int notificationType, Persona persona, Conversation conversation, Message message) {
            super();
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
            return "NotificationTextContentHolder notificationId: " + notificationId + " | conversationId: " + conversationId + " | Persona: " + persona + " | Conversation: " + conversation + " | Message: " + message;
        }
    }



    //This class is use to hold the notification in app call information. This is used when you are waiting the callback of imageloader.
    class NotificationInAppCallHolder {
        NotificationCompat.Builder builder;
        /**
         * Call whose address and state decide the InCallActivity intent when the avatar result is
         * posted.
         */
        GartaBexCall gartaBexCall;

        public NotificationInAppCallHolder(final NotificationCompat.Builder builder, final GartaBexCall gartaBexCall) {
            super();
            this.builder = builder;
            this.gartaBexCall = gartaBexCall;
        }
    }

    //This listener is use to the receive the callbacks when the imageloader loads the profile images from message participants or contacts.
    final ImageLoaderListener imageLoadingListener = new ImageLoaderListener() {
        // Only the two avatar-bitmap callbacks act; the other callbacks of the interface are left
        // empty.
        @Override
        public void onGetImageFailed(int reason, Object images) {
        }

        @Override
        public void onGetImageSuccess(Object images) {
        }

        @Override
        public void onUploadImageFailed(int reason, Object object) {
        }

        @Override
        public void onUploadImageSuccess(ImageUpload imageUploaded, Object object) {

        }

        @Override
        public void onGetImageFromMessageFailed(int reason, MessageContent content) {
        }

        @Override
        public void onGetImageFromMessageSuccess(MessageContent content) {
        }

        @Override
        public void onGetGifFromMessageSuccess(MessageContent content) {

        }

        @Override
        public void onGetGifFromMessageFailed(int reason, MessageContent content) {

        }

        @Override
        public void onGetImageBitmapFromMessageSuccess(Object bitmap, MessageContent content) {
        }

        @Override
        public void onGetImageBitmapFromMessageFailed(int reason, MessageContent content) {
        }

        @Override
        public void onGetAvatarBitmapFailed(int reason, Object contentHolder) {
            Logger.debug(TAG, "onGetAvatarBitmapFailed -> reason: " + reason);
            if (contentHolder instanceof NotificationContentHolder) {
                NotificationContentHolder holder = (NotificationContentHolder) contentHolder;
                Logger.debug(TAG, "onGetAvatarBitmapFailed -> notificationContent: " + holder.toString());
                switch (holder.notificationType) {
                    case 0:
                        showNotification(holder.builder, holder.notificationId, holder.conversationId);
                        break;
                    case 1:
                        showNotificationForCalling(holder.builder, holder.notificationId, holder.conversationId);
                        break;
                }
            } else if (contentHolder instanceof NotificationInAppCallHolder) {
                NotificationInAppCallHolder holder = (NotificationInAppCallHolder) contentHolder;
                Logger.debug(TAG, "onGetAvatarBitmapSuccess -> NotificationInAppCallHolder: " + holder.toString());
                // The ongoing call is posted only if this builder is still the current one; a
                // result for a removed or replaced call builder is dropped.
                if (holder.builder == staticCallNotificationBuilder) {
                    showNotificationForStaticCalling(holder.builder, holder.gartaBexCall);
                }
            }  else if (contentHolder instanceof NotificationTextContentHolder) {
                NotificationTextContentHolder holder = (NotificationTextContentHolder) contentHolder;
                Logger.debug(TAG, "onGetAvatarBitmapFailed -> NotificationTextContentHolder: " + holder.toString());
                // Text holders are built only with type 0, so only that type posts here.
                if (holder.notificationType == 0) {
                    showNotification(holder.persona, holder.builder, holder.notificationId, holder.conversationId, holder.conversation, holder.message);
                }
            }
        }

        @Override
        public void onGetAvatarBitmapSuccess(Object avatarLogo, Object contentHolder) {
            Logger.debug(TAG, "onGetAvatarBitmapSuccess -> Bitmap is " + ((avatarLogo != null) ? "NOT null" : "null"));
            if (contentHolder instanceof NotificationContentHolder) {
                NotificationContentHolder holder = (NotificationContentHolder) contentHolder;
                // Only a Bitmap of at most 1 MiB replaces the placeholder; larger avatars are
                // skipped while the notification is still posted.
                if (avatarLogo instanceof Bitmap && getBitmapSize(avatarLogo)) {
                    holder.builder.setLargeIcon((Bitmap)avatarLogo);
                    wearableExtender.setBackground((Bitmap)avatarLogo);
                    carExtender.setLargeIcon((Bitmap)avatarLogo);
                }
                Logger.debug(TAG, "onGetAvatarBitmapSuccess -> notificationContent: " + holder.toString());

                switch (holder.notificationType) {
                    case 0:
                        showNotification(holder.builder, holder.notificationId, holder.conversationId);
                        break;
                    case 1:
                        showNotificationForCalling(holder.builder, holder.notificationId, holder.conversationId);
                        break;
                }
            } else if (contentHolder instanceof NotificationInAppCallHolder) {
                NotificationInAppCallHolder holder = (NotificationInAppCallHolder) contentHolder;
                // A null builder or one no longer matching staticCallNotificationBuilder means the
                // call notification was removed or rebuilt, so nothing is posted.
                if (holder.builder != null && holder.builder == staticCallNotificationBuilder) {
                    if (avatarLogo != null && getBitmapSize(avatarLogo)) {
                        holder.builder.setLargeIcon((Bitmap)avatarLogo);
                    }
                    Logger.debug(TAG, "onGetAvatarBitmapSuccess -> NotificationInAppCallHolder: " + holder.toString());
                    showNotificationForStaticCalling(holder.builder, holder.gartaBexCall);
                }
            } else if (contentHolder instanceof NotificationTextContentHolder) {
                NotificationTextContentHolder holder = (NotificationTextContentHolder) contentHolder;
                if (avatarLogo != null && getBitmapSize(avatarLogo)) {
                    holder.builder.setLargeIcon((Bitmap) avatarLogo);
                    wearableExtender.setBackground((Bitmap) avatarLogo);
                    carExtender.setLargeIcon((Bitmap) avatarLogo);
                }
                Logger.debug(TAG, "onGetAvatarBitmapSuccess -> NotificationTextContentHolder: " + holder.toString());
                if (holder.notificationType == 0) {
                    showNotification(holder.persona, holder.builder, holder.notificationId, holder.conversationId, holder.conversation, holder.message);
                }
            }
        }

        @Override
        public void onGetAvatarFailed(int reason, Object object) {
        }

        @Override
        public void onGetAvatarSuccess(Object object) {
        }

    };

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
        // With notifications disabled nothing is built; sound and vibration still play, but only
        // while the app is in the foreground.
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

        // Same value as MESSAGE_CHANNEL_ID.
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

        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        // Heads-up is requested only from Lollipop on and only when the user enabled it; private
        // visibility hides the content on the lock screen in favour of the public version built
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        // An empty vibration pattern; audible and vibration feedback come from playSoundAndVibrate
        // when the notification is posted.
        builder.setVibrate(new long[0]);

        // numMessages counts messages since the last clear, across conversations; it drives the
        // badge number, the singular or plural lock-screen text and the choice of style below.
        numMessages++;
        builder.setNumber(numMessages);


        // Public version shown on a secure lock screen: title and count only, with generic text
        // instead of the message.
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
        // First message since a clear gets the singular lock-screen text; every later one gets the
        // plural text.
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }

        //Get the text for the message.
        final String messageText = message.getContent().getText();

        //Compute the ticker text.
        if (message.getContent().getText().contains(":")) {
            // Text of the form "prefix:body" is split at the first colon. For a one-to-one chat
            // the prefix with its colon becomes the fallback passed to getConversationTitle; in a
            // group the author's display name is used instead.
            String firstTitle = "";
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    // For "sender: hello" indexOf(":") is 6, so substring(0, 7) passes "sender:"
                    // as the fallback.
                    String conversationName = TextUtil.getConversationTitle(conversation, messageText.substring(0, messageText.indexOf(":") + 1));
                    firstTitle = conversationName;
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    firstTitle = displayName;
                }
            }
            // Html.fromHtml(...).toString() drops the bold markup, leaving plain title, colon and
            // body text for the ticker.
            tickerText = Html.fromHtml("<strong>" + firstTitle + ": </strong>" + messageText.substring(messageText.indexOf(":") + 1)).toString();
        } else {
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                    tickerText = Html.fromHtml("<strong>" + conversationName + "</strong> : " + messageText).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    tickerText = Html.fromHtml("<strong>" + displayName + "</strong> : " + messageText).toString();
                }
            }
        }

        //Set the ticker text.
        builder.setTicker(tickerText);

        // Hashtable throws on a null key, so a message without a conversation id skips the
        // stacking styles and only gets the ticker.
        if (notifMessage != null && conversationId != null) {
            // Add the message to the list of notifications to be shown.
            if (notifMessage.containsKey(conversationId)) {
                // Replace the previous entry for this conversation.
                notifMessage.remove(conversationId);
            }
            // Removing then putting keeps one line per conversation, holding that conversation's
            // newest message.
            notifMessage.put(conversationId, tickerText);
            // autoNotification keeps every ticker line until a clear, so the car conversation
            // built below lists all messages since then, not only this conversation's.
            autoNotification.add(tickerText);
            Set<Map.Entry<String, String>> set = Collections.synchronizedSet(notifMessage.entrySet());

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            synchronized (set) {
                Iterator<Map.Entry<String, String>> i = set.iterator();

                // From one to five messages the inbox style gets one line per conversation in
                // notifMessage; from the sixth on a big-text summary with the count replaces it.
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
            // With exactly one message the inbox title is the generic new-message string; from two
            // on the builder, public version and inbox all use the formatted count, for example
            // numMessages 3 gives the plural title filled with 3.
            if (numMessages == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.new_message));
            } else {
                builder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }

            // A single conversation in notifMessage overrides the style again with a big-text view
            // of just this message's body, under the conversation title; two or more conversations
            // show the inbox lines.
            if (notifMessage.size() == 1) {
                // Body after the first colon when there is one, for example " hello" from "sender:
                // hello", otherwise the whole text.
                String messageBody = message.getContent().getText().contains(":") ? messageText.substring(messageText.indexOf(":") + 1) : messageText;
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        String conversationName = TextUtil.getConversationTitle(conversation, messageText.substring(0, messageText.indexOf(":") + 1));
                        bigStyle.setBigContentTitle(conversationName);
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        bigStyle.setBigContentTitle(displayName);
                    }
                }
                bigStyle.bigText(messageBody);
                bigStyle.setSummaryText(context.getResources().getString(R.string.app_name));
                builder.setStyle(bigStyle);
            } else {
                builder.setStyle(inboxStyle);
            }
        }

        /** Construct data for Android Auto **/
        String sender = "";
        // Service intent for the car reply and read actions; the conversation id extra is added
        // only when known.
        Intent voiceReplyIntent = new Intent(context, WearableService.class);
        if (conversationId != null) {
            voiceReplyIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        voiceReplyIntent.putExtra("extra_voice_reply", "extra_voice_reply");
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                // If the ticker has no colon indexOf returns -1 and substring(0, 0) yields an
                // empty fallback title.
                String conversationName = TextUtil.getConversationTitle(conversation, tickerText.substring(0, tickerText.indexOf(":") + 1));
                sender = conversationName;
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                sender = displayName;
            }
        } else {
            sender = "";
        }

        // Request code 0 on the same WearableService component; FLAG_UPDATE_CURRENT refreshes the
        // extras of the matching PendingIntent with this conversation's.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, 0, voiceReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(sender);
        unreadConvBuilder.setReplyAction(replyPendingIntent, remoteInput)
                .setReadPendingIntent(replyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        // The lock is held while iterating because autoNotification is a synchronized list that
        // other threads may append to.
        synchronized (autoNotification) {
            for (Object mAutoNotification : autoNotification) {
                String autoTitle = mAutoNotification.toString();
                // Keeps text after the first colon; a line without a colon stays whole, since
                // indexOf gives -1 and substring(0) returns the full string.
                autoTitle = autoTitle.substring(autoTitle.indexOf(":") + 1);
                unreadConvBuilder.addMessage(autoTitle);
            }
        }
        // The shared carExtender is recoloured and given the new unread conversation before being
        // applied with extend.
        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        builder.setAutoCancel(true);
        // MESSAGE_NOTIFICATION is the id also passed to every avatar loader below; keep them in step.
        builder.setDeleteIntent(buildDeleteIntent(MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        // The public version must be attached before the build in the showNotification variants,
        // which post this builder.
        builder.setPublicVersion(publicBuilder.build());

        /** Load a avatar for the message, passing the builder and the notification id. */
        if (conversation != null) {
            // Each loader gets the builder, the MESSAGE_NOTIFICATION id and the conversation. A contact takes
            // precedence over a persona, and a persona over the bare author.
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) { //non group
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);

                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);

                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                }

            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                //Group message.
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    // A Contact is passed where a Persona is expected, so the group loader treats
                    // it as the persona for the quick-reply extra.
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }
    }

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
            // The SMS asset counts only when non-null and non-empty; otherwise the
            // unsupported-attachment string stands in.
            MultiMediaMessage mmm = (MultiMediaMessage) message;
            String messageText;
            if (mmm.getSmsAsset() != null && mmm.getSmsAsset().length() > 0) {
                messageText = mmm.getSmsAsset();
            } else {
                messageText = context.getString(R.string.unsupported_attachment_string);
            }

            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    String conversationName = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                    tickerText = Html.fromHtml("<strong>" + conversationName + ": </strong>" + messageText).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    tickerText = Html.fromHtml("<strong>" + displayName + ": </strong>" + messageText).toString();
                }
            }

            builder.setContentText(messageText);
        } else {
            builder.setContentText(message.getContent() == null ? null : message.getContent().getText());

            // With no text content the ticker stays empty; the content text set above may then be
            // null.
            if (message == null || message.getContent() == null || TextUtils.isEmpty(message.getContent().getText())) {
                //Do nothing.
            } else {
                // Body after the first colon, or the whole text when there is no colon.
                String messageText = message.getContent().getText().contains(":") ? message.getContent().getText().substring(message.getContent().getText().indexOf(":") + 1) : message.getContent().getText();
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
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

        // As in createTextMessageNotification, a null conversation id skips the stacking styles
        // because Hashtable rejects null keys.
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

                if (numMessages < 6 && numMessages > 0) {
                    // The style is attached before its lines are added; the builder keeps the same
                    // InboxStyle object, so the lines added next still appear.
                    builder.setStyle(inboxStyle);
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
        // The fallback title is the ticker up to and including its first colon, or an empty string
        // when the ticker has none.
        String title = tickerText.substring(0, tickerText.indexOf(":") + 1);
        // getConversationTitle is called here even with a null conversation; the same call appears
        // elsewhere only after a null check.
        String conversationName = TextUtil.getConversationTitle(conversation, title);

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
        builder.setDeleteIntent(buildDeleteIntent(MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        builder.setPublicVersion(publicBuilder.build());

        /** Load a avatar for the message, passing the builder and the notification id. */
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) { //non group
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null");
                    loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);

                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null");
                    loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);

                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                }

            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                //Group message.
                //If it's a contact load a contact avatar.
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //If it's a persona load a persona avatar.
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //If message has an author then because we couldn't get the avatar above we get it from the author
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    //Else, no avatar can be loaded.
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }
    }
    @Override
    public void createEarningNotification(String currencyString, double creditsEarned) {

        Logger.debug(TAG, "createEarningNotification -> Let's show a reward notification: " + creditsEarned + ", isForegrounded:" + isForegrounded);
        // The notification shows the accumulated total, not only this reward;
        // removeEarningNotification resets it to 0.
        totalEarningsEarned = totalEarningsEarned + creditsEarned;
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        nb.setStyle(bigTextStyle);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.notification_n);

        nb.setChannelId("earn_channel_id");

        nb.setContentTitle(context.getString(R.string.congratulations_text) + "!");
        nb.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        if (GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "CurrencyString = " + totalEarningsEarned + " -- CreditsRewarded = " + creditsEarned);
        }
        // Rounded to whole cents: a total of 0.25 gives 25, and 0.999 gives 100.
        int centsEarned = (int) Math.round(totalEarningsEarned * 100);
        // Totals above 1 are shown in the given currency. Exactly 1.0 is not above 1, so for a
        // matching currency it is shown as 100 cents.
        if (totalEarningsEarned > 1) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Credit reward is greater than 1");
            }
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        } else if (currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("USD")) || currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("CAD"))) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Changing $ to ¢");
            }
            // Totals up to 1 in a currency whose symbol matches the USD or CAD symbol are shown in
            // cents with the cent sign; other currencies use the plain total.
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text_less_than_one), "\u00A2", centsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text_less_than_one), "\u00A2", centsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text_less_than_one),
                    "\u00A2", centsEarned)).toString());

        } else {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Currency wasn't USD or CAD");
            }
            nb.setContentText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            nb.setTicker(Html.fromHtml(String.format(context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        }

        // Pre-increment, so the first earnings notification since a reset shows 1.
        nb.setNumber(++numEarnings);

        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.android.gartabex.NAVIGATE", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playEarningSoundAndVibrate();

        // A random request code gives each earnings notification its own one-shot PendingIntent to
        // HomeActivity with NAVIGATE 0.
        nb.setContentIntent(PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT));

        // Kept so removeEarningNotification knows a notification is showing.
        earningnotification = nb.build();
        notifyEarningPushToUI(currencyString, creditsEarned);
        notifyEarnEventToBI(currencyString, creditsEarned);
        manager.notify(EARNINGS_NOTIFICATION, earningnotification);
    }


    /**
     * Forwards the single reward, not the running total, to the registered listener, if any.
     */
    public void notifyEarningPushToUI(String currencyString, double creditsRewarded) {
        Logger.debug(TAG, "notifyRewardPushToUI -> Notifying to all the observers when there is a reward push. currencyString: " + currencyString + ", creditsEArned: " + creditsRewarded);
        if (notificationEarningInterface != null) {
            notificationEarningInterface.onEarn(currencyString, creditsRewarded);
        }
    }

    /**
     * Logs an earnCreditSuccess analytics event with the balance before and after the reward, for
     * example balance 2.0 plus 0.5 gives "2.0" and "2.5". Nothing is logged unless a user is
     * logged in.
     */
    public void notifyEarnEventToBI(String currencyString, double creditsEarned) {
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        User user = null;

        if ((gartaBexAPI != null) && (gartaBexAPI.getUserService() != null) && (gartaBexAPI.getUserService().isLoggedIn())) {
            user = gartaBexAPI.getUserService().getLoggedInUser();
        }

        if (user != null) {
            double balanceBefore = user.getBalance();
            double balanceAfter = balanceBefore + creditsEarned;
            HashMap<String, String> params = new HashMap<>();
            params.put("balancebefore", Double.toString(balanceBefore));
            params.put("balanceafter", Double.toString(balanceAfter));

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("earnCreditSuccess", params);
        }
    }

    /**
     * Callback for bitmap loads used by the image and NP conversation notifications; both branches
     * go on to an avatar loader, so the notification is posted either way.
     */
    public interface ImageNotificationCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    @Override
    public void createImageMessageNotification(final Conversation conversation, final Message message) {
        Logger.debug(TAG, "handleIncomingMessage() -> Let's show an image notification");

        if (!storageWrapper.enableNotifications()) {
            // only notify the notif sound and vibrate
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        String headsUp = "";

        // message.getAuthor() is dereferenced before any null check, so an author is required
        // here.
        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();
        final ContactMethod contactMethod = message.getAuthor();

        String authorName = "";
        if (contactMethod != null && !TextUtils.isEmpty(contactMethod.getDisplayString())) {
            authorName = contactMethod.getDisplayString();
        }

        String pushMessageFromServer = null;
        boolean valid = true;
        // Text whose part after the first colon starts with "sent" or "null" is treated as a
        // generated placeholder: the prefix before the colon is kept and the body is replaced by a
        // media label. For "sender: sent a photo" pushMessageFromServer becomes "sender".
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

        final String imageSubtitle;
        // Subtitle rules: no text gives the media label alone; valid text is used as is; a
        // placeholder with a prefix gives the prefix, a space, and the media label.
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
        // Unlike the text paths, the subtitle is added to autoNotification even when the
        // conversation is null.
        autoNotification.add(imageSubtitle);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_n);
        builder.setChannelId("messages_channel_id");
        if (conversation != null) {
            // Conversation types are compared with the literals 1 and 2 in this method; only type
            // 1 gets the conversation title and type 2 the group string.
            if (conversation.getType() == 1) {
                builder.setContentTitle(TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == 2) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        builder.setContentText(imageSubtitle);
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (storageWrapper.isHeadsUpEnabled()) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
        }
        builder.setVibrate(new long[]{});

        builder.setNumber(++numMessages);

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
        // The public version always shows the plural lock-screen text here, even for the first
        // message.
        publicVersionBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        builder.setPublicVersion(publicVersionBuilder.build());

        // Heads-up text splits the subtitle at the first colon, bolding the prefix for type 1 and
        // the author name for type 2.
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
                // Fallback title is the heads-up text up to and including the first colon, or
                // empty when it has none.
                authorDisplayName = TextUtil.getConversationTitle(conversation, headsUp.substring(0, headsUp.indexOf(":") + 1));
            } else if (conversation.getType() == 2) {
                authorDisplayName = authorName;
            }
        }
        PendingIntent messageReplyIntent = PendingIntent.getService(context, 0, voiceReplyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(authorDisplayName);

        unreadConvBuilder.setReplyAction(messageReplyIntent, remoteInput)
                .setReadPendingIntent(messageReplyIntent)
                .setLatestTimestamp(System.currentTimeMillis());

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
        // The same MESSAGE_NOTIFICATION is passed to every avatar loader call below, so keep these values in step.
        builder.setDeleteIntent(buildDeleteIntent(MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        // conversation.getId() is read without a null check, so a null conversation fails here;
        // the image path needs a conversation.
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
            // The entry set is copied into a synchronized wrapper and iterated while holding its
            // lock.
            final Set set = Collections.synchronizedSet(notifMessage.entrySet());
            synchronized (set) {
                iterator = set.iterator();
                // One to five messages add one inbox line per conversation and attach the inbox;
                // from the sixth a big-text count is attached instead.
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

            // With a single message the bitmap becomes a big picture under the conversation title
            // with the subtitle as summary; a null bitmap leaves the style chosen above.
            if (numMessages == 1) {

                // Both callbacks end in the same avatar choice, contact, then persona, then
                // author, so the notification is posted whether or not the image loaded.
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
                        // Only a non-null bitmap switches the style to the big picture.
                        if (bitmap != null) {
                            bigPictureStyle.bigPicture(bitmap);
                            builder.setStyle(bigPictureStyle);
                        }

                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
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
                                loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }
                });
            } else {

                // For several messages the inbox gets the plural count as title; it is re-attached
                // only when a bitmap was loaded.
                imageLoaderService.getImageBitmapFromMessageForNotification(message, new ImageNotificationCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Logger.debug(TAG, "createImageMessageNotification onSuccess()" + (bitmap == null));
                        inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                        if (bitmap != null) {
                            builder.setStyle(inboxStyle);
                        }

                        if (conversation.getType() == 1) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }
                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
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
                                loadContactAvatarForMessageNotification(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadPersonaAvatarForMessageNotification(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                                loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                            }

                        } else if (conversation.getType() == 2) {
                            // CALL AVATAR SERVICE
                            if (contact != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(contact, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithPersona(persona, builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (contactMethod != null) {
                                Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                                loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else {
                                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                            }
                        }
                    }
                });

            }
            inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));

        }

    }

    /**
     * Picks the media label for a message: GIF by MIME type, then the two sticker asset types
     * compared ignoring case, otherwise a generic image label. The message must be a
     * MultiMediaMessage or the cast throws.
     */
    private String getMultiMediaMessageSubtitle(Message message) {
        String messageContent;
        MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
        if (multiMediaMessage.getMimeType().equals("image/gif")) {
            messageContent = context.getResources().getString(R.string.notification_gif_received);
        } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
            messageContent = context.getString(R.string.notification_sticker_received);
        } else if (multiMediaMessage.getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
            messageContent = context.getString(R.string.notification_cutout_received);
        } else {
            messageContent = context.getResources().getString(R.string.notification_image_received);
        }
        return messageContent;
    }

    @Override
    public void createDeliveryFailureNotification(List<Message> failedMessages) {
        if (!storageWrapper.enableNotifications() || isForegrounded) {
            return;
        }

        if (failedMessages == null) {
            return;
        }

        String contentText = null;
        Set<String> conversationIdsSet = new HashSet<String>();
        ArrayList<String> messageIds = new ArrayList<String>();
        int numFailedMessages = 0;

        for (Message message : failedMessages) {
            // Messages without a conversation id are skipped entirely: they are not counted,
            // resent or deleted.
            if (!Util.isEmpty(message.getConversationId())) {
                conversationIdsSet.add(message.getConversationId());
                messageIds.add(message.getId());
                ++numFailedMessages;

                // The first non-empty text among the counted messages becomes the content text in
                // the single-message case.
                if (Util.isEmpty(contentText) && message.getContent() != null 
                    && !Util.isEmpty(message.getContent().getText())) {
                    contentText = message.getContent().getText();
                }
            }
        }

        // Guards the case where every message was skipped, for example a list of messages with
        // empty conversation ids.
        if (numFailedMessages <= 0 || conversationIdsSet.size() <= 0) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.notification_n);
        notificationBuilder.setChannelId("messages_channel_id");
        notificationBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        //add pending intent for delete
        Intent deleteIntent = new Intent(context, BackgroundMessagingService.class);
        // Delete and resend target the same service with request code 0; their different actions
        // keep the two PendingIntents distinct.
        deleteIntent.setAction("com.android.gartabex.DELETE");
        deleteIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        PendingIntent deletePendingIntent =
                PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //add pending intent for resend
        Intent resendIntent = new Intent(context, BackgroundMessagingService.class);
        resendIntent.setAction("com.android.gartabex.RESEND");
        resendIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        PendingIntent resendPendingIntent =
                PendingIntent.getService(context, 0, resendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.notification_reply, context.getString(R.string.btn_resend), resendPendingIntent);
        notificationBuilder.addAction(R.drawable.ic_delete_white, context.getString(R.string.btn_delete), deletePendingIntent);

        String conversationId = null;
        // Worked cases: one failed message shows its text and opens its conversation; two failures
        // in one conversation show the count and open it; three failures across two conversations
        // show both numbers and open HomeActivity.
        if (numFailedMessages == 1) {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_message));
            if (!Util.isEmpty(contentText)) {
                notificationBuilder.setContentText(contentText);
            }
            conversationId = conversationIdsSet.iterator().next();

        } else if (conversationIdsSet.size() == 1) {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_conversation));
            notificationBuilder.setContentText(context.getString(R.string.delivery_failed_one_conversation_text, numFailedMessages));
            conversationId = conversationIdsSet.iterator().next();

        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_multiple_conversations));
            notificationBuilder.setContentText(context.getString(R.string.delivery_failed_multiple_conversations_text,
                    numFailedMessages, conversationIdsSet.size()));
        }

        TaskStackBuilder stack = null;
        // A known conversation opens ConversationActivity above HomeActivity so Back returns home;
        // otherwise HomeActivity opens alone.
        if (!Util.isEmpty(conversationId)) {
            stack = TaskStackBuilder.create(context);
            stack.addNextIntentWithParentStack(new Intent(context, HomeActivity.class));
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
            stack.addNextIntent(intent);

        } else {
            stack = TaskStackBuilder.create(context);
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stack.addNextIntent(intent);
        }
        // Request code and notification id are both DELIVERY_FAILED_NOTIFICATION, so a newer failure replaces the earlier
        // notification, and clearDeliveryFailureNotification cancels it.
        PendingIntent pending = stack.getPendingIntent(DELIVERY_FAILED_NOTIFICATION,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pending);

        manager.notify(DELIVERY_FAILED_NOTIFICATION, notificationBuilder.build());
    }

    @Override
    public void clearDeliveryFailureNotification() {
        manager.cancel(DELIVERY_FAILED_NOTIFICATION);
    }

    @Override
    public void clearAllNotifications() {
        // Clear all previous notification
        for (Map.Entry<String, Integer> entry : getNotificationsMapping().entrySet()) {
            // The mapped value is turned into a string and parsed back to an int before
            // cancelling.
            manager.cancel(Integer.parseInt(String.valueOf(entry.getValue())));

        }
        // A fresh empty map replaces the old one and is saved, so getNextNotificationId starts
        // again from 1.
        this.notificationsMapping = new HashMap<String, Integer>();
        storageWrapper.savePushNotificationsMapping(notificationsMapping);

        // clear all
        this.clearMissedNotifications(); // Missed calls
        // Does nothing when unknownNotification is UNKNOWN_NOTIFICATION.
        this.clearUnknownNotifications(); // Miscellaneous
        this.clearVoiceMailNotification(); // Voicemail
        this.clearCallingNotification(); // Calls
        removeEarningNotification();

        //reset message count
        this.numMessages = 0;

        // reset missed calls
        this.numMissedCalls = 0;

        // Remove previous values
        this.notifMessage.clear();

        // Clear missed calls
        this.notifMissedCalls.clear();

        this.autoNotification.clear();
    }

    @Override
    public void clearTextNotification() {
        // Clear previous notification
        this.numMessages = 0;

        this.clearPreviousConversation();

        // Remove previous values
        this.notifMessage.clear();
        manager.cancel(MESSAGE_NOTIFICATION); // Message received

        this.autoNotification.clear();
    }

    @Override
    public void clearUnknownNotifications() {
        // UNKNOWN_NOTIFICATION means nothing from createSimpleNotification or createJoinNotification is showing, so
        // there is nothing to cancel.
        if (unknownNotification != UNKNOWN_NOTIFICATION) { // Check if it is set
            manager.cancel(unknownNotification);
            unknownNotification = UNKNOWN_NOTIFICATION;
            // A new empty list starts the next simple or join inbox afresh.
            miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        }
    }

    @Override
    public void clearMissedNotifications() {
        manager.cancel(MISSED_CALL);
        this.numMissedCalls = 0;

        this.notifMissedCalls.clear();
    }

    @Override
    public void clearVoiceMailNotification() {
        manager.cancel(VOICE_MAIL);
    }

    @Override
    public void clearCallingNotification() {
        manager.cancel(IN_CALL_NOTIFICATION);
    }

    @Override
    public void createSimpleNotification(String message) {

        // The list grows with each call until clearUnknownNotifications, so the inbox shows
        // earlier simple and join messages too.
        this.miscellanousNotificationsList.add(new MiscelanousNotifications(TextUtils.isEmpty(message) ?
                        this.context.getResources().getString(R.string.receive_notification)
                        : message
                , "")
        );

        // creates a new notification builder object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setChannelId("messages_channel_id");
        builder.setAutoCancel(true);

        // sets the icon of the notification
        builder.setSmallIcon(R.drawable.notification_n);

        // creates the "Title"
        builder.setContentText(TextUtils.isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);
        builder.setContentTitle(this.context.getResources().getString(R.string.app_name));

        // Set lights
        builder.setLights(ContextCompat.getColor(this.context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(this.context, R.color.notification_accent_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            // Default priority and public visibility apply only from Lollipop with heads-up
            // enabled.
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // Show description on first notification
        builder.setTicker(TextUtils
                .isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);

        // Make styles
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Add title and call to action
        inboxStyle
                .setBigContentTitle(this.context.getResources().getString(R.string.filter_gartabex));
        // Conversations with messages waiting
        inboxStyle
                .setSummaryText(this.context.getResources().getString(R.string.receive_notifications));
        // Add the lists
        int numNotifications = 0;
        // Lists at most four entries. With three entries the count ends at 3 and no ellipsis is
        // added; with five or more the fifth pass sets the count to 5 and breaks, so four lines
        // plus "..." are shown.
        for (MiscelanousNotifications not : this.miscellanousNotificationsList) { // Add message
            numNotifications++;
            if (numNotifications == 5) { // Only add 4 messages
                break;
            }
            inboxStyle.addLine(not.getMessage());
        }
        // The count is 5 only when the loop broke, meaning at least five entries exist.
        if (numNotifications == 5) {
            inboxStyle.addLine("..."); // Add additional text if necessary
        }

        // Add style
        builder.setStyle(inboxStyle);

        // Create intent to launch main activity (home) when user click on notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);

        // Create the intent
        Intent resultIntent = new Intent(this.context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // HomeActivity is opened with a refresh flag in its extras.
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);

        // Adds the back stack
        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // sets the activity that is opened when you select the notification
        this.unknownNotification = 1337;
        // Request code 1337 equals the notification id, so reposting updates the same one-shot
        // PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(this.unknownNotification,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        //add pending intent for delete
        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        // buildDeleteIntent returns null only without a context; the delete intent reports id 1337
        // to BackgroundNotificationService.
        if (deleteIntent != null) {
            Logger.debug(TAG, "createSimpleNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }

        // builds the notification
        Notification notif = builder.build();

        manager.notify(this.unknownNotification, notif);
    }

    @Override
    public void createJoinNotification(String message, String conversationId) {
        this.miscellanousNotificationsList.add(new MiscelanousNotifications(TextUtils.isEmpty(message) ?
                        this.context.getResources().getString(R.string.receive_notification)
                        : message
                , conversationId)
        );

        // creates a new notification builder object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setChannelId("messages_channel_id");
        builder.setAutoCancel(true);

        // sets the icon of the notification
        builder.setSmallIcon(R.drawable.notification_n);

        // creates the "Title"
        builder.setContentText(TextUtils.isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);
        builder.setContentTitle(this.context.getResources().getString(R.string.app_name));

        // Set lights
        builder.setLights(ContextCompat.getColor(this.context, R.color.notification_accent_color), 1500, 1500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            final String JOIN_NOTIFICATION_CATEGORY_KEY = "social";
            // Category string passed directly instead of a NotificationCompat constant.
            builder.setCategory(JOIN_NOTIFICATION_CATEGORY_KEY);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // Displayed when locked
        }

        // Show description on first notification
        builder.setTicker(TextUtils
                .isEmpty(message) ? this.context.getResources().getString(R.string.receive_notification)
                : message);

        // Make styles
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        // Add title and call to action
        inboxStyle
                .setBigContentTitle(this.context.getResources().getString(R.string.filter_gartabex));
        // Conversations with messages waiting
        inboxStyle
                .setSummaryText(this.context.getResources().getString(R.string.receive_notifications));
        // Add the lists
        int numNotifications = 0;
        for (MiscelanousNotifications not : this.miscellanousNotificationsList) { // Add message
            numNotifications++;
            if (numNotifications == 5) { // Only add 4 messages
                break;
            }
            inboxStyle.addLine(not.getMessage());
        }
        if (numNotifications == 5) {
            inboxStyle.addLine("..."); // Add additional text if necessary
        }

        // Add style
        builder.setStyle(inboxStyle);

        // Create intent to launch main activity (home) when user click on notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);

        // Create the intent
        Intent resultIntent = new Intent(this.context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);

        // Adds the back stack
        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // sets the activity that is opened when you select the notification
        this.unknownNotification = 1337;
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(this.unknownNotification,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // mark as read for join notification //
        if (numNotifications == 1 && conversationId != null && !TextUtils.isEmpty(conversationId)) {
            // numNotifications equals the list size when it is under five, so Mark as Read appears
            // only when this join message is the sole entry and has a conversation id.
            Intent markAsReadIntent = new Intent(this.context, BackgroundNotificationService.class);
            markAsReadIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
            markAsReadIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, unknownNotification);
            markAsReadIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            // Random request code keeps this Mark as Read intent apart from others sent to the
            // same service with the same action.
            PendingIntent markAsReadPendingIntent =
                    PendingIntent.getService(this.context, random.nextInt(), markAsReadIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(
                    R.drawable.ic_mark_read,
                    this.context.getString(R.string.mark_as_read_text),
                    markAsReadPendingIntent);
        }

        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        if (deleteIntent != null) {
            Logger.debug(TAG, "createJoinNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }

        // builds the notification
        Notification notif = builder.build();

        manager.notify(this.unknownNotification, notif);

    }

    /**
     * Builds the notification for a received voice note. The audio is fetched first; both
     * callbacks build the notification and pass the builder with id MESSAGE_NOTIFICATION to an avatar loader. No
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


        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();

        // The message must be a MultiMediaMessage; both callbacks build the notification, so the
        // audio loading result only decides whether the play action is present.
        imageLoaderService.getAudioFromMessage((MultiMediaMessage) message, new AudioCallBack() {
            @Override
            public void onSuccess(String bufferId, String filePath) {

                String authorSms = "";
                if (message.getAuthor() != null && !TextUtils.isEmpty(message.getAuthor().getDisplayString())) {
                    authorSms = message.getAuthor().getDisplayString();
                }
                final StringBuilder messageText = new StringBuilder(context.getResources().getString(R.string.notification_audio_received));
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                // Auto cancel is off, so tapping the notification does not dismiss it.
                mBuilder.setAutoCancel(false);
                mBuilder.setSmallIcon(R.drawable.notification_n);
                mBuilder.setChannelId("messages_channel_id");
                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    mBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)));
                    mBuilder.setContentText(messageText.toString());
                } else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setContentTitle(context.getString(R.string.group_message));
                    // In groups the author's display name prefixes the fixed audio label,
                    // separated by a colon.
                    mBuilder.setContentText(authorSms + ":" + messageText.toString());
                }
                int accentColor = ContextCompat.getColor(context,R.color.notification_accent_color);
                mBuilder.setLights(accentColor, 1500, 1500);
                mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_accent_color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled() ){
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);

                    mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                    mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }




                Logger.debug(TAG , "Special code for trying to play notifications from notification bar");
                // The play action starts PushVoiceNotesService with the downloaded file path.
                Intent serviceIntent = new Intent(context, PushVoiceNotesService.class);
                serviceIntent.putExtra("com.gartabex.android.BUNDLE_INTENT_PATH", filePath);
                // Request code 0 on PushVoiceNotesService; FLAG_UPDATE_CURRENT refreshes the path
                // extra of the matching PendingIntent.
                PendingIntent playIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                mBuilder.addAction(R.drawable.media_player_play, context.getResources().getString(R.string.play_voice_note), playIntent);
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    // messageText is the fixed audio label from resources, so which ticker branch
                    // runs depends only on whether that string contains a colon.
                    if(messageText.toString().contains(":")){
                        mBuilder.setTicker(Html.fromHtml("<b>" + messageText.substring(0, messageText.indexOf(":")) + "</b>" + messageText.substring(messageText.indexOf(":") + 1)));
                    }else{
                        mBuilder.setTicker(Html.fromHtml("<b>" + TextUtil.getConversationTitle(conversation,context.getString(R.string.unknown_contact)) + "</b>" + " : " + messageText.toString()));
                    }

                }else if(conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    mBuilder.setTicker(authorSms + ":" + messageText.toString());
                }

                final ContactMethod author = message.getAuthor();
                // Only the side effect matters here: a mapping for the conversation is created and
                // saved if missing. The notification itself is posted under MESSAGE_NOTIFICATION.
                getNotificationId(conversation.getId());

                String conversationId = conversation.getId();

                if(conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION)
                {
                    if (contact != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactAvatarForMessageNotification(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (persona != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != nullm Conversation.TYPE_NON_MULTICONVERSATION");
                        loadPersonaAvatarForMessageNotification(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (author != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION)
                {

                    // Group branches also require a conversation id; the one-to-one branches do
                    // not check it.
                    if (contact != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (persona != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (author != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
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
                        loadContactAvatarForMessageNotification(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (persona != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadPersonaAvatarForMessageNotification(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (author != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION)
                {

                    if (contact != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (persona != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else if (author != null && conversationId != null) {
                        Logger.debug(TAG,"createAudioMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                        loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                    } else {
                        Logger.debug(TAG,"createAudioMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                    }

                }
            }
        });

    }

    /**
     * Builds the text message notification. deliverWhenForegrounded only decides whether heads-up
     * priority is requested. The builder, with id MESSAGE_NOTIFICATION, is then passed to an avatar loader chosen
     * by contact, then persona, then author.
     */
    private void sendNotif(Conversation conversation, final Message message, boolean deliverWhenForegrounded) {
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        // Reads the author without a null check, so the message must have an author.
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
        // The caller's flag gates heads-up: the video path passes true on a loaded video and false
        // on failure.
        if (deliverWhenForegrounded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }


        mBuilder.setVibrate(new long[0]);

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
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }


        String text = message.getContent().getText();
        // Same colon split as createTextMessageNotification: prefix with colon as fallback title
        // for one-to-one, author name for groups.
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
            if (numMessages == 1) {
                style.setBigContentTitle(context.getResources().getString(R.string.new_message));
            } else {
                mBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                style.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                style.setSummaryText(context.getResources().getString(R.string.app_name));
            }
            if (notifMessage.size() == 1) {
                String bodyNotif = message.getContent().getText().contains(":") ? text.substring(text.indexOf(":") + 1) : text;
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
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

        Intent intentWear = new Intent(context, WearableService.class);
        if (conversationId != null) {
            intentWear.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        intentWear.putExtra("extra_voice_reply", "extra_voice_reply");
        String unreadType = "";
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                // Fallback is the ticker up to and including its first colon, or empty when there
                // is none.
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

        synchronized (autoNotification) {
            for (Object autoNotification1 : autoNotification) {
                String s = autoNotification1.toString();
                String ss = s.substring(s.indexOf(":") + 1);
                unreadConvBuilder.addMessage(ss);
            }
        }
        carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
        mBuilder.setAutoCancel(true);
        // The delete intent uses the same id MESSAGE_NOTIFICATION that is passed to every avatar loader below.
        mBuilder.setDeleteIntent(buildDeleteIntent(MESSAGE_NOTIFICATION));
        mBuilder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        mBuilder.setPublicVersion(publicBuilder.build());
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactAvatarForMessageNotification(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadPersonaAvatarForMessageNotification(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG,"createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                }
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG,"createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), mBuilder, MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG,"createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }


    }

  /**
   * Creates the notification for video message
   *
   * @param conversation Conversation used for the notification
   * @param message      Message used for the notification
   */
  @Override public void createVideoMessageNotification(final Conversation conversation, final Message message) {
    Logger.debug(TAG, "handleIncomingMessage() -> Let's show a video notification");
    // The message must be a MultiMediaMessage; both outcomes post through sendNotif, differing
    // only in heads-up priority.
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

    if (!storageWrapper.enableNotifications()) {
      if (isForegrounded) {
        playSoundAndVibrate();
      }
      return;
    }
    String tempConvId;

    // Without a conversation the id is generated from the single caller, so the voicemail log
    // entry still has a conversation id.
    if (conversation == null) {
      List<ContactMethod> authors = new ArrayList<ContactMethod>();
      authors.add(contactMethod);
      tempConvId = ConversationImpl.sortAndGenerateConversationId(authors);
    } else {
      tempConvId = conversation.getId();
    }

    final Contact contact = contactMethod.getContact();
    final Persona persona = contactMethod.getPersona();
    // Voicemail log entry of type MISSED with timestamp 0 and MIME type audio/mp4, pointing at the
    // given URL and local path.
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
        // Restricted numbers are shown with the restricted-caller label instead of the raw string.
        if (RegexUtils.isRestrictedPhoneNumber(displayString)) {
          builder.setContentTitle(context.getResources().getString(R.string.restricted_caller));
        } else {
          builder.setContentTitle(displayString);
        }
        builder.setContentText(title);
        builder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
          builder.setPriority(NotificationCompat.PRIORITY_HIGH);
          builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
          builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        Logger.debug(TAG, "Special code for trying to play notifications from notification bar");
        Intent playVMIntent = new Intent(context, PushVoiceNotesService.class);
        playVMIntent.putExtra("com.gartabex.android.BUNDLE_INTENT_PATH", path);
        playVMIntent.putExtra("com.gartabex.android.VOICEMAIL_CALL_ID", callId);
        // Play action sends the downloaded path and the call id to PushVoiceNotesService.
        PendingIntent pendingPlayVMIntent =
            PendingIntent.getService(context, 0, playVMIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.media_player_play, context.getResources().getString(R.string.play_voice_note),
            pendingPlayVMIntent);

        Intent intentCall = new Intent(context, DialerActivity.class);
        intentCall.putExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", contactMethod.getAddress());
        intentCall.putExtra("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", contactMethod.getDisplayString());
        // Call-back opens DialerActivity with the caller's address and display string.
        PendingIntent pendingIntentCall =
            PendingIntent.getActivity(context, 3000, intentCall, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.tab_calls_white_selected, context.getString(R.string.call_notification),
            pendingIntentCall);

        // The content intent is set only with a conversation; showNotificationForCalling keeps it
        // for VOICE_MAIL and otherwise supplies HomeActivity.
        if (conversation != null) {
          // Creates an intent for opening the call history of the other party
          TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
          // Puts HomeActivity under the call history, so Back from it returns home
          stackBuilder.addNextIntentWithParentStack(new Intent(context, HomeActivity.class));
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
          // The flags are added with "+"; as they are distinct single bits this equals combining
          // them with "|".
          builder.setContentIntent(pendingIntentVmail);
        }

        // Sets the ticker text
        if (title.contains(":")) {
          // title is the fixed voicemail string, so the branch depends on whether that resource
          // contains a colon.
          builder.setTicker((Html.fromHtml("<b>" + title.substring(0, title.indexOf(":")) + "</b>" + title.substring(
              title.indexOf(":") + 1))));
        } else {
         builder.setTicker(Html.fromHtml(
             "<b>" + TextUtil.getConversationTitle(conversation, (context.getString(R.string.unknown_contact)))
             + "</b>" + " : " + title));
        }

        // The conversation id, or an empty string, is used only for logging in
        // showNotificationForCalling.
        String notificationId;
        if (conversation != null) {
          notificationId = conversation.getId();
        } else {
          notificationId = "";
        }

        // The avatar source is chosen in priority order: contact, then persona, then the bare
        // contact method. The same VOICE_MAIL value is passed in both callbacks.
        if (contact != null) {
          Logger.debug(TAG, "createTextMessageNotification -> contact != null");
          loadContactAvatarForCallingNotification(contact, builder, VOICE_MAIL, notificationId);
        } else if (persona != null) {
          Logger.debug(TAG, "createTextMessageNotification -> persona != null");
          loadPersonaAvatarForCallingNotification(persona, builder, VOICE_MAIL, notificationId);
        } else if (contactMethod != null) {
          Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null");
          loadContactMethodAvatarForCallingNotification(contactMethod, builder, VOICE_MAIL,
              notificationId);
        } else {
          Logger.debug(TAG,
              "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
      }

      // Without the audio file the notification has no play or call action and no content intent
      // of its own; showNotificationForCalling then supplies HomeActivity.
      @Override public void onFailure() {
        Logger.debug(TAG, "getVoiceMail() onfailure");
        String title = context.getResources().getString(R.string.notification_voicemail_received);
        // Create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_n);
        builder.setChannelId("calling_channel_id");
        // Unlike onSuccess, the title comes from getConversationTitle, which is called even when
        // conversation is null.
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
          loadContactAvatarForCallingNotification(contact, builder, VOICE_MAIL, notificationId);
        } else if (persona != null) {
          Logger.debug(TAG, "createTextMessageNotification -> persona != null");
          loadPersonaAvatarForCallingNotification(persona, builder, VOICE_MAIL, notificationId);
        } else if (contactMethod != null) {
          Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null");
          loadContactMethodAvatarForCallingNotification(contactMethod, builder, VOICE_MAIL,
              notificationId);
        } else {
          Logger.debug(TAG,
              "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
      }
    });
  }

  /**
   * Posts an NP conversation message under MESSAGE_NOTIFICATION, adding a big picture when the
   * message carries an image URL. The conversation must be non-null, because its id is read for
   * notifMessage and the loaders.
   */
  @Override public void showNpConvoNotification(Conversation conversation, NpConvoMessage npConvoMessage, String senderDisplayString) {
    int notificationId = MESSAGE_NOTIFICATION;
    final Contact contact = npConvoMessage.getAuthor().getContact();
    final Persona persona = npConvoMessage.getAuthor().getPersona();
    final ContactMethod contactMethod = npConvoMessage.getAuthor();

    final String notificationSubtitle;
    // Every subtitle starts with the sender's display string and " : ".
    final String authorDisplay = senderDisplayString.concat(" : ");
    // Subtitle choice: empty content gives the image-received label; otherwise the push message
    // wins over the content text when it is non-empty.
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

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
      builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    builder.setVibrate(new long[] { });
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

    // The car conversation title falls back to the whole subtitle, sender prefix included.
    String title = TextUtil.getConversationTitle(conversation, notificationSubtitle);
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(title)
        .setReplyAction(pendingIntent, remoteInput)
        .setReadPendingIntent(pendingIntent)
        .setLatestTimestamp(System.currentTimeMillis());

    carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));

    builder.setAutoCancel(true);
    // Unlike the other message paths, nothing is added to autoNotification, so the car
    // conversation carries no message lines from this call.
    builder.setDeleteIntent(buildDeleteIntent(notificationId));
    builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

    if (notifMessage != null) {
      // conversation.getId() is read without a null check.
      if (notifMessage.containsKey(conversation.getId())) {
        notifMessage.remove(conversation.getId());
      }
      notifMessage.put(conversation.getId(), notificationSubtitle);

      final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

      final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
      // With an image URL the avatar load waits for the bitmap; without one it starts at once.
      if (!TextUtils.isEmpty(npConvoMessage.getImageUrl())) {
        imageLoaderService.getImageBitmapForNotification(npConvoMessage.getImageUrl(), "",
            new ImageNotificationCallback() {
          @Override public void onSuccess(Bitmap bitmap) {
            Logger.debug(TAG, "createImageMessageNotification onSuccess()" + (null == bitmap));
            bigPictureStyle.setBigContentTitle(
                TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
            bigPictureStyle.setSummaryText(notificationSubtitle);
            if (bitmap != null) {
              bigPictureStyle.bigPicture(bitmap);
              builder.setStyle(bigPictureStyle);
            }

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
   * Lets the next conversation shown by the persona showNotification receive Mark as Read again.
   */
  @Override public void clearPreviousConversation() {
    previousConversationId = "";
  }

	@Override
	public void createFreshInstallNotification() {
		String text = context.getResources().getString(R.string.fresh_install_notification_body);

		// The body also joins the miscellaneous list, so a later simple or join inbox lists it.
		miscellanousNotificationsList.add(new MiscelanousNotifications(
				TextUtils.isEmpty(text) ? context.getResources().getString(R.string.receive_notification) : text,
				""
		));

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);
		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("messages_channel_id");
		builderNotification.setContentText(text);
		builderNotification.setContentTitle(context.getResources().getString(R.string.title_fresh_install_notification));
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(text);

		PendingIntent contentIntent;

		// Get landing page
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Intent landingIntent = new Intent(context, LandingPageActivity.class);
		landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilder.addNextIntent(landingIntent);

		// Get Register
		TaskStackBuilder stackBuilderReg = TaskStackBuilder.create(context);
		Intent registerIntent = new Intent(context, RegisterActivity.class);
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		registerIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		stackBuilderReg.addNextIntent(registerIntent);

		// Get Login
		TaskStackBuilder stackBuilderLogin = TaskStackBuilder.create(context);
		Intent loginIntent = new Intent(context, LoginActivity.class);
		loginIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilderLogin.addNextIntent(loginIntent);

		playSoundAndVibrate();

		// Assigned before building PendingIntents because it is also their request code.
		freshInstallNotification = 1336;
		contentIntent = stackBuilder.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setContentIntent(contentIntent);

		// Content, login and register PendingIntents share request code 1336 but target different
		// activities, so they stay distinct.
		PendingIntent loginPending = stackBuilderLogin.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_account_box,
				context.getString(R.string.login),loginPending);
		builderNotification.addAction(action);

		PendingIntent pendingReg = stackBuilderReg.getPendingIntent(freshInstallNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		action = new NotificationCompat.Action(R.drawable.ic_person_add,
				context.getString(R.string.sing_up),pendingReg);
		builderNotification.addAction(action);

		Intent dismissIntent = new Intent(context, FreshInstallPushNotificationIntentService.class);
		dismissIntent.setAction("DELETE");
		// Flags 0 means neither one-shot nor update-current, so an existing matching PendingIntent
		// is reused unchanged.
		PendingIntent dismissPending = PendingIntent.getService(
				context,
				freshInstallNotification,
				dismissIntent,
				0);
		builderNotification.setDeleteIntent(dismissPending);

		Notification note = builderNotification.build();
		manager.notify(freshInstallNotification, note);
	}

	@Override
	public void clearFreshInstallNotification() {
		manager.cancel(freshInstallNotification);
	}

	@Override
	public void createLogoutNotification() {
		String text = context.getResources().getString(R.string.logout_notification_body);

		miscellanousNotificationsList.add(new MiscelanousNotifications(
				TextUtils.isEmpty(text) ? context.getResources().getString(R.string.receive_notification) : text,
				""
		));

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);
		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("messages_channel_id");
		builderNotification.setContentText(text);
		builderNotification.setContentTitle(context.getResources().getString(R.string.title_logout_notification));
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(text);

		playSoundAndVibrate();

		logoutNotification = 1340;

		// Delete and content intents share the service and request code; their actions "DELETE"
		// and "CONTENT_INTENT" keep them distinct.
		Intent dismissIntent = new Intent(context, LogoutPushNotificationService.class);
		dismissIntent.setAction("DELETE");
		PendingIntent dismissPending = PendingIntent.getService(
				context,
				logoutNotification,
				dismissIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setDeleteIntent(dismissPending);


		Intent contentIntent = new Intent(context, LogoutPushNotificationService.class);
		contentIntent.setAction("CONTENT_INTENT");
		PendingIntent contentPendingInt = PendingIntent.getService(
				context,
				logoutNotification,
				contentIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builderNotification.setContentIntent(contentPendingInt);

		// Get Login
		TaskStackBuilder stackBuilderLogin = TaskStackBuilder.create(context);
		Intent loginIntent = new Intent(context, LoginActivity.class);
		loginIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		stackBuilderLogin.addNextIntent(loginIntent);

		PendingIntent loginPending = stackBuilderLogin.getPendingIntent(logoutNotification,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_account_box,
				context.getString(R.string.login),loginPending);
		builderNotification.addAction(action);

		Notification note = builderNotification.build();
		manager.notify(logoutNotification, note);
	}

	@Override
	public void clearLogoutNotification() {
		manager.cancel(logoutNotification);
	}

	/**
	 * The avatar source is picked in order: contact, then persona, then author. Every game
	 * notification uses id MESSAGE_NOTIFICATION. conversation must be non-null because its id is read in every
	 * branch.
	 */
	public void loadAvatarForGameNotification(
			Contact contact, Persona persona, ContactMethod author,
			GameMessage gameMessage, NotificationCompat.Builder builderNotification,
			Conversation conversation, GameMessage message) {
		if (contact != null) {
			Logger.debug(TAG, "createGameMessageNotification -> contact != null");
			loadContactAvatarForMessageNotification(
					contact,
					builderNotification,
					MESSAGE_NOTIFICATION,
					conversation.getId(),
					conversation,
					gameMessage);
		} else if (persona != null) {
			Logger.debug(TAG, "createGameMessageNotification -> persona != null");
			loadPersonaAvatarForMessageNotification(
					persona,
					builderNotification,
					MESSAGE_NOTIFICATION,
					conversation.getId(),
					conversation,
					gameMessage);
		} else if (author != null) {
			// The author's avatar is taken from gameMessage, not from the message parameter.
			Logger.debug(TAG, "createGameMessageNotification -> getAuthor() != null");
			loadContactMethodAvatarForMessageNotification(
					gameMessage.getAuthor(),
					builderNotification,
					MESSAGE_NOTIFICATION,
					conversation.getId(),
					conversation,
					gameMessage);
		} else {
			Logger.debug(TAG, "createGameMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
		}
	}

	@Override
	public void createMissedCallNotification(String callStatus,
			final ContactMethod contactMethod,
			Conversation conversation,int numMissedCall,String entireNumber) {
		final String tickerText;
		final String contentText;
		final String contentTitle;
		Logger.debug(TAG, "createMissedCallNotification() ");

		// Unlike message paths, disabled notifications mean no sound either.
		if (!storageWrapper.enableNotifications()) {
			return;
		}
		
		 // The sound plays here, before building; showNotificationForCalling does not play it
		 // again.
		 playSoundAndVibrate();
		contentTitle = context.getResources().getString(
				R.string.notification_missed_call);
		// Body names the caller, or the restricted-caller label for a restricted number.
		contentText = context.getResources().getString(
				R.string.notification_missed_call_body,
				RegexUtils.isRestrictedPhoneNumber(contactMethod.getDisplayString()) ?
						context.getResources().getString(
								R.string.restricted_caller) : contactMethod.getDisplayString());

		tickerText = contentText;

		NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(context);

		builderNotification.setAutoCancel(true);
		builderNotification.setSmallIcon(R.drawable.notification_n);
		builderNotification.setChannelId("calling_channel_id");

		Logger.debug(TAG, "createMissedCallNotification contactMethod.getDisplayString() "
				+ contactMethod.getDisplayString());
		builderNotification.setContentTitle(contentTitle);
		builderNotification.setContentText(contentText);
		builderNotification.setLights(ContextCompat.getColor(context,R.color.notification_accent_color), 1500, 1500);
		builderNotification.setColor(ContextCompat.getColor(context, R.color.notification_accent_color));
		
		// Pre-increment, so the first missed call since a clear shows 1.
		builderNotification.setNumber(++numMissedCalls);
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()){
			builderNotification.setPriority(Notification.PRIORITY_DEFAULT);
			builderNotification.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builderNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		builderNotification.setTicker(tickerText);

		// create auto notification and add it
		autoNotification.add(contentText);

		// This service intent carries no conversation id or reply extra.
		Intent intent = new Intent(context, WearableService.class);

		String conversationName = "";
		if(conversation != null){
			if(conversation.getType() == 1) {
				conversationName = TextUtil.getConversationTitle(
						conversation,
						RegexUtils.isRestrictedPhoneNumber(contactMethod.getDisplayString()) ?
								context.getResources().getString(
										R.string.restricted_caller) : contactMethod.getDisplayString());
			}
			else if(conversation.getType() == 2){
				conversationName = contactMethod.getDisplayString();
			}
		}

		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(
				conversationName);
		unreadConvBuilder.setReplyAction(pIntent, remoteInput)
				.setReadPendingIntent(pIntent)
				.setLatestTimestamp(System.currentTimeMillis());
		// Only this call's text is added to the car conversation, not the earlier autoNotification
		// lines.
		unreadConvBuilder.addMessage(contentText);
		carExtender.setColor(context.getResources().getColor(R.color.next_plus_color));
		builderNotification.setAutoCancel(true);
		builderNotification.extend(carExtender
				.setUnreadConversation(unreadConvBuilder.build()));

		if (notifMissedCalls != null) {
			String conversationIdAux;
			// Without a conversation the key is generated from the single caller, as in the
			// voicemail path, so repeated calls from that caller share a line.
			if (conversation == null) {
				List<ContactMethod> Contacts = new ArrayList<ContactMethod>();
				Contacts.add(contactMethod);
				conversationIdAux = ConversationImpl.sortAndGenerateConversationId(Contacts);
			} else {
				conversationIdAux = conversation.getId();
			}

			if (notifMissedCalls.containsKey(conversationIdAux)) {
				notifMissedCalls.remove(conversationIdAux);
			}
			notifMissedCalls.put(conversationIdAux, contentText);

			Iterator<Map.Entry<String, String>> itr = notifMissedCalls.entrySet()
					.iterator();
			NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

			// One missed call uses the singular title; more use the formatted count with the app
			// name as summary.
			if (numMissedCalls == 1) {
				inBoxStyle
						.setBigContentTitle(context.getResources().getString(
								R.string.missed_call_text));
			} else {
				inBoxStyle.setBigContentTitle(String.format(
						context.getResources().getString(
								R.string.multiple_missed_calls),
						numMissedCalls));
				inBoxStyle.setSummaryText(context.getResources().getString(
						R.string.app_name));
			}

			// Six or more missed calls give a big-text count; one to five give one inbox line per
			// conversation. For example three calls from two callers show two lines under a title
			// formatted with 3.
			if (numMissedCalls >= 6 || numMissedCalls <= 0) {
				bigStyle.bigText(String.format(
						context.getResources()
								.getString(R.string.info_missed_calls),
						numMissedCalls));
				builderNotification.setStyle(bigStyle);
			} else {
				while (itr.hasNext()) {
					Map.Entry<String,String> pairs = itr.next();

					if (pairs.getKey() != null) {
						inBoxStyle.addLine(pairs.getValue());
						builderNotification.setStyle(inBoxStyle);
					}
				}
			}
		}

		PendingIntent resultPendingIntent;
		Intent mIntent;
		if (notifMissedCalls != null) {
			// Actions are added only when a single conversation has missed calls.
			if (notifMissedCalls.size() > 1) {
				mIntent = new Intent(context, HomeActivity.class);
				mIntent.putExtra("com.android.gartabex.NAVIGATE", 2);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			} else {
				mIntent = new Intent(context, DialerActivity.class);
				mIntent.putExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", entireNumber);
				mIntent.putExtra("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", contactMethod.getDisplayString());
				// Request code 3000 with one-shot and update-current; the extras carry the full
				// number and the display string.
				PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 3000, mIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Action recallAction = new NotificationCompat.Action(R.drawable.tab_calls_white_selected,
						context.getString(R.string.call_notification), mainPendingIntent);
				builderNotification.addAction(recallAction);

				// With a conversation the message action opens ConversationActivity over
				// HomeActivity; without one it opens ComposeActivity with the caller's contact
				// method.
				if (conversation != null) {
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(context);
					stackBuilder.addNextIntentWithParentStack(new Intent(context, HomeActivity.class));
					mIntent = new Intent(context,ConversationActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
					Logger.debug(TAG, "Builder for conversation: " + conversation.getId());
					stackBuilder.addNextIntent(mIntent);
					resultPendingIntent = stackBuilder.getPendingIntent(this.random.nextInt(),
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.notification_reply,
							context.getString(R.string.notification_message),resultPendingIntent);
					builderNotification.addAction(action);
				} else {
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					// addParentStack places the manifest parents of ComposeActivity below it, so
					// Back follows that hierarchy.
					stackBuilder.addParentStack(ComposeActivity.class);
					mIntent = new Intent(context,ComposeActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
					stackBuilder.addNextIntent(mIntent);
					resultPendingIntent = stackBuilder.getPendingIntent(random.nextInt(),
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.notification_reply,
							context.getString(R.string.notification_message),resultPendingIntent);
					builderNotification.addAction(action);
				}
			}
		}

		// Every missed call passes id MISSED_CALL and tag "1338" to the avatar loader. The avatar comes
		// from the first source present: contact, then persona, then the contact method itself.
		if (contactMethod.getContact() != null) {
			Logger.debug(TAG, "createMissedCallNotification -> contact != null");
			loadContactAvatarForCallingNotification(
					contactMethod.getContact(), builderNotification,
					MISSED_CALL,"1338");
		} else if (contactMethod.getPersona() != null) {
			Logger.debug(TAG, "createMissedCallNotification -> persona != null");
			loadPersonaAvatarForCallingNotification(contactMethod.getPersona(),
					builderNotification, MISSED_CALL,"1338");
		} else if (contactMethod != null) {
			Logger.debug(TAG,
					"createMissedCallNotification -> getAuthor() != null");
			loadContactMethodAvatarForCallingNotification(contactMethod,
					builderNotification, MISSED_CALL,"1338");
		} else {
			Logger.debug(
					TAG,
					"createMissedCallNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
		}

	}

	@Override
	public void onShowNotification(Conversation conversation, Message message) {
		Logger.debug(TAG,
				"onShowNotification ->  messageStatus - " + message.getMessageStatus());
		// Statuses below 4 produce no notification and are only logged.
		if (message.getMessageStatus() >= 4) {
			if (message instanceof MultiMediaMessage) {
				MultiMediaMessage mms = (MultiMediaMessage) message;
				if (mms.getMimeType().startsWith("image")) {
					createImageMessageNotification(conversation, message);
				} else if (mms.getMimeType().startsWith("audio")) {
					createAudioMessageNotification(conversation, message);
				} else if (mms.getMimeType().startsWith("video")) {
					createVideoMessageNotification(conversation, message);
				} 
			} else {
				createTextMessageNotification(conversation, message);
			}
		} else {
			Logger.debug(TAG, "onMessage messageStatus - does not pass as Received "
					+ message.getMessageStatus());
		}
	}

	public void loadAvatarForGroupMessageNotificationWithPersona(
			Persona persona, NotificationCompat.Builder builderNotification,
			int notificationId, String conversationId,
			Conversation conversation, Message message) {
		Logger.debug(TAG, "NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()");

		setDefaultAvatarForGroupMessage(builderNotification, conversationId,
				conversation);

		// No conversation or no group avatar URL means the default avatar is final and the
		// notification is posted now.
		if (conversation == null
				|| TextUtils.isEmpty(conversation
						.getGroupConversationAvatarUrl())) {
			Logger.debug(
					"NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()",
					"No avatars for this group");

			// Both branches post; persona may be null, which only affects the quick-reply extra.
			if (persona != null) {

				showNotification(persona, builderNotification, notificationId,
						conversationId, conversation, message);

			} else {
				showNotification(null, builderNotification, notificationId,
						conversationId, conversation, message);
			}

		} else {
			Logger.debug(
					TAG,
					"loadAvatarForGroupMessageNotificationWithPersona, conversation.getGroupConversationAvatarUrl(): "
							+ conversation.getGroupConversationAvatarUrl());
			// Type 0 text holder so the listener posts through the persona showNotification with
			// the same conversation and message.
			imageLoaderService.getAvatarBitmap(
					conversation.getGroupConversationAvatarUrl(),
					new NotificationTextContentHolder(builderNotification,
							notificationId, conversationId, 0, persona,
							conversation, message));
		}
	}

	public void loadAvatarForGroupMessageNotificationWithContactMethod(
			ContactMethod contactMethod,
			NotificationCompat.Builder builderNotification, int notificationId,
			String conversationId, Conversation conversation, Message message) {
		Logger.debug(TAG,"NotificationHelper -> loadAvatarForGroupMessageNotificationWithContactMethod()");
		if (contactMethod.getContact() == null
				&& contactMethod.getPersona() != null) {
			loadAvatarForGroupMessageNotificationWithPersona(
					contactMethod.getPersona(), builderNotification,
					notificationId, conversationId, conversation,
					message);
		} else if (contactMethod.getPersona() == null
				&& contactMethod.getContact() != null) {
			loadAvatarForGroupMessageNotificationWithPersona(
					contactMethod.getContact(), builderNotification,
					notificationId, conversationId, conversation,
					message);
		} else {
			showNotification(null, builderNotification, notificationId,
					conversationId, conversation, message);
		}
	}

	// Set default Group Avatar
	private void setDefaultAvatarForGroupMessage(
			NotificationCompat.Builder builderNotification, String conversationId,
			Conversation conversation) {
		Logger.debug(TAG,
				"NotificationHelper -> setDefaultAvatarForGroupMessage()");

		CharacterDrawable drawable;

		// With no members, for example an empty list and topic "Team", the tile shows "T"; with no
		// topic it shows "?"; otherwise, for example, 4 members show "4".
		if (conversation == null
				|| conversation.getContactMethods() == null
				|| conversation.getContactMethods().size() <= 0) {

			char aux = '?';
			if (conversation != null
					&& !TextUtils.isEmpty(conversation.getTopic())) {
				aux = conversation.getTopic().charAt(0);
			}

			drawable = new CharacterDrawable(context,
					String.valueOf(aux), UIUtils.getRandomColor(context,
							conversationId), true);
		} else {
			drawable = new CharacterDrawable(context, String.valueOf(conversation
					.getContactMethods().size()), UIUtils.getRandomColor(context,
					conversationId), true);
		}

		// 64 dp converted to pixels for the current density; the tile colour comes from
		// UIUtils.getRandomColor with the conversation id.
		int sidePx = UIUtils.convertDpToPx(context, 64);

		Bitmap mutableBitmap = Bitmap.createBitmap(sidePx, sidePx, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(mutableBitmap);

		drawable.setBounds(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
		drawable.draw(myCanvas);

		builderNotification.setLargeIcon(mutableBitmap);
		wearableExtender.setBackground(mutableBitmap);
		carExtender.setLargeIcon(mutableBitmap);
	}

    /**
     * Draws a character placeholder from the persona as the large icon, then either posts now (no
     * avatar URL) or asks the loader for the avatar with a type 0 holder. The persona must be
     * non-null.
     */
    public void loadPersonaAvatarForMessageNotification(Persona persona, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);
        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);
        // Both the stored URL and the one getAvatarUrl resolves must be non-empty to load.
        if (Util.isEmpty(persona.getAvatarUrl()) || TextUtils.isEmpty(getAvatarUrl(persona))) {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationId, conversationId);
        } else {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationContentHolder(builder, notificationId, conversationId, 0));
        }
    }

    /**
     * Same as the four-argument version but uses a text holder, so the deferred post carries
     * persona, conversation and message for the quick-reply and Mark as Read actions.
     */
    public void loadPersonaAvatarForMessageNotification(Persona persona, NotificationCompat.Builder builder, int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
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

    /**
     * Contact version: the placeholder is drawn from the contact, and loading needs a non-empty
     * first URL from UIUtils.getAvatarUrls and a non-empty getAvatarUrl result.
     */
    public void loadContactAvatarForMessageNotification(Contact contact, NotificationCompat.Builder builder,
                                                        int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);

        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);

        List<String> avatarUrls = UIUtils.getAvatarUrls(contact);
        // The list is checked for size before get(0), so an empty list goes to the immediate post.
        if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationContentHolder(builder, notificationId, conversationId, 0));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationId, conversationId);
        }
    }

    /**
     * Contact passed as the persona in the holder and the immediate post, since Contact is used as
     * a Persona.
     */
    public void loadContactAvatarForMessageNotification(Contact contact, NotificationCompat.Builder builder,
                                                        int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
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

    /**
     * No remote avatar exists for a bare contact method: the drawn character tile is final and the
     * notification is posted at once. A null builder does nothing.
     */
    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod,
                                                              NotificationCompat.Builder builder,
                                                              int notificationId, String conversationId) {
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
        showNotification(builder, notificationId, conversationId);
    }

    /**
     * Posts at once with the character tile, passing the contact or the persona when exactly one
     * is set and null otherwise.
     */
    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod,
                                                              NotificationCompat.Builder builder,
                                                              int notificationId, String conversationId, Conversation conversation, Message message) {
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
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
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);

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


    /**
     * Contact calling version; type 1 holder, or an immediate calling post when no URL resolves.
     */
    public void loadContactAvatarForCallingNotification(Contact contact, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        CharacterDrawable drawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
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


    /**
     * Tile from the contact method, then an immediate calling post; a null builder does nothing.
     */
    public void loadContactMethodAvatarForCallingNotification(ContactMethod contactMethod, NotificationCompat.Builder builder, int notificationId, String conversationId) {
        if (null == builder) {
            return;
        }
        loadContactMethodAvatarForNotification(contactMethod, builder);
        showNotificationForCalling(builder, notificationId, conversationId);
    }

    /**
     * Draws a 64 dp character tile from the display string, using the restricted-caller label for
     * restricted numbers, and sets it on the builder and both shared extenders.
     */
    private void loadContactMethodAvatarForNotification(ContactMethod contactMethod, NotificationCompat.Builder builder) {
        Logger.debug(TAG, "AvatarForNotification -> contactMethod : " + contactMethod.getDisplayString());
        CharacterDrawable drawable;
        String message = contactMethod.getDisplayString();
        if (RegexUtils.isRestrictedPhoneNumber(message)) {
            message = context.getString(R.string.restricted_caller);
        }
        drawable = UIUtils.createCharacterDrawable(message, context, false);
        Bitmap icon = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(canvas);
        builder.setLargeIcon(icon);

        wearableExtender.setBackground(icon);
        carExtender.setLargeIcon(icon);

        Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for ContactMethods");
    }


    //NOTIFICATION IDS MAPPING

    /**
     * We get the notification id associated to the conversationId,
     * creating and saving a new mapping if there is none yet
     */
    private int getNotificationId(final String cId) {
        // A stored id is returned as is; a missing one is allocated and the whole mapping is saved
        // at once.
        Integer mappingId = notificationsMapping.get(cId);
        if (null == mappingId) {
            mappingId = getNextNotificationId();
            notificationsMapping.put(cId, mappingId);
            storageWrapper.savePushNotificationsMapping(notificationsMapping);
        }

        return mappingId;
    }

    /**
     * We get the next notification id to our internal map
     */
    private int getNextNotificationId() {
        // Returns one more than the largest mapped id: an empty map gives 1, and ids 3 and 7 give
        // 8. Values of 0 or below never raise the start value.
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
     * Looks up without allocating; -1 means the conversation has no mapping.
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

    /**
     * Posts a message notification. With several conversations in notifMessage the tap opens
     * HomeActivity with NAVIGATE 1; with one it opens the conversation over HomeActivity and adds
     * wear reply, Reply and, for a single message, Mark as Read actions. It then plays sound and
     * optionally wakes the screen.
     */
    public void showNotification(NotificationCompat.Builder builder, int notificationId, String conversationId) {
        Logger.debug(TAG, "showNotification()");

        PendingIntent contentIntent;

        // Request code 2000 with update-current, so every multi-conversation tap shares one
        // PendingIntent.
        if (notifMessage.size() > 1) {
            //In this case we show the Conversation List Activity
            Intent contentActivityStartIntent = new Intent(context, HomeActivity.class);
            contentActivityStartIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
            contentActivityStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(context, 2000, contentActivityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            //In this case we show the Conversation Activity
            //In this case we clear the Wearable Actions to keep only one
            wearableExtender.clearActions();

            // The back stack puts HomeActivity under ConversationActivity so Back returns home.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(new Intent(context, HomeActivity.class));
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
            Logger.debug(TAG, "Builder for conversation: " + conversationId);
            stackBuilder.addNextIntent(intent);
            // Request code equals the notification id, so re-posting MESSAGE_NOTIFICATION updates
            // the same PendingIntent with the newest conversation id.
            contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra("extra_voice_reply", "extra_voice_reply");
            // Wear reply intent with request code 0 on WearableService, one-shot.
            PendingIntent wearableReplyIntent = PendingIntent.getService(context, 0, wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action wearableAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_dialog_mic_wear,
                            context.getString(R.string.wear_voice_reply), wearableReplyIntent)
                            .addRemoteInput(remoteInput)
                            .build();


            // Actions were cleared above, so the shared wearable extender holds only this action.
            builder.extend(wearableExtender.addAction(wearableAction));
            if(storageWrapper.enableVibrateOnNewMessage()){
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            // Reply reuses the content intent, so it opens the conversation rather than replying
            // inline.
            builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), contentIntent);
            // Mark as Read is offered only when the count is exactly 1; at 2 or more messages it
            // is left out.
            if (numMessages == 1) {
                Logger.debug(TAG, "numMessages: " + numMessages + ", lets show 'Mark as Read' ");
                // So there's only one unread message. Provide a "Mark as Read" action.
                Intent backgroundIntent = new Intent(context, BackgroundNotificationService.class);
                backgroundIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);

                backgroundIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
                backgroundIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);

                // Random request code gives each Mark as Read its own PendingIntent on the shared
                // service and action.
                PendingIntent markAsReadIntent = PendingIntent.getService(context, random.nextInt(), backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.ic_mark_read, context.getString(R.string.mark_as_read_text), markAsReadIntent);
            }
            builder.setAutoCancel(true);
        }

        builder.setContentIntent(contentIntent);
        // Every message notification gets a delete intent reporting its id to
        // BackgroundNotificationService.
        PendingIntent deletedIntent = buildDeleteIntent(notificationId);

        if (null != deletedIntent) {
            Logger.debug(TAG, "showNotification() Setting notification Delete pending Intent: " + deletedIntent + ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }

        Notification notification = builder.build();

        // Finally, let's show the notification
        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);
        // Failures while notifying or waking are logged instead of thrown, so the caller
        // continues.
        try {
            manager.notify(notificationId, notification);
            playSoundAndVibrate();
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if(storageWrapper.enableWakeScreen()){
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = null;

                if (pm != null) {
                    // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; the
                    // 5000 ms timeout releases it automatically.
                    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                }

                if (wl != null) {
                    wl.acquire(5000);
                }
            }
        } catch (RuntimeException rex) {
            Logger.error(TAG, rex);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Posts a message notification with quick reply and Mark as Read. Multi-conversation taps open
     * HomeActivity with NAVIGATE 1; a single conversation opens ConversationActivity or
     * GroupConversationActivity over HomeActivity. The conversation and a message with content are
     * required in the single-conversation branch.
     */
    public void showNotification(Persona persona,  NotificationCompat.Builder builder, int notificationId, String conversationId, Conversation conversation, Message message) {
        Logger.debug(TAG, "showNotification()");
        // Only the content intent changes here; unlike the other showNotification, no extra
        // actions are added in the multi-conversation case.
        if (notifMessage.size() > 1) {

            Intent notificationIntent = new Intent(context, HomeActivity.class);
            notificationIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent intent = PendingIntent.getActivity(context,
                    2000, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);
        } else {

            // Clears actions left on the shared wearable extender by earlier notifications before
            // adding this one's.
            wearableExtender.clearActions();

            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra("extra_voice_reply", "extra_voice_reply");
            PendingIntent voiceIntent = PendingIntent.getService(context, 0,
                    wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_dialog_mic_wear, context.getString(R.string.wear_voice_reply), voiceIntent).addRemoteInput(remoteInput).build();
            builder.extend(wearableExtender.addAction(action));


            if (storageWrapper.enableVibrateOnNewMessage()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            String conversationTitle = "";
            // Quick reply title: the conversation title for type 1, the topic for type 2,
            // otherwise empty.
            if (conversation != null) {
                if (conversation.getType() == 1) {
                    conversationTitle = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                } else if (conversation.getType() == 2) {
                    conversationTitle = conversation.getTopic();
                }
            }

            // The quick-reply service gets conversation id, persona, title, message text and
            // timestamp.
            Intent quickReplyServiceIntent = new Intent(context, BackgroundQuickReplyService.class);
            quickReplyServiceIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            quickReplyServiceIntent.putExtra(PERSONA_INTENT_KEY, persona);
            quickReplyServiceIntent.putExtra(CONVERSATION_TITLE_INTENT_KEY, conversationTitle);
            quickReplyServiceIntent.putExtra(CONVERSATION_MESSAGE_TEXT_INTENT_KEY, message.getContent().getText());
            quickReplyServiceIntent.putExtra(CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, message.getTimestamp());
            // The current time truncated to int differs between builds made in different
            // milliseconds, giving each quick-reply PendingIntent its own request code.
            PendingIntent replyIntent = PendingIntent
                    .getService(context, (int) System.currentTimeMillis(), quickReplyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);

            User loggedInUser = null;
            GartaBexAPI api = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();

            // Stays null when the API is missing or nobody is logged in.
            if (api != null && api.getUserService().isLoggedIn()) {
                loggedInUser = api.getUserService().getLoggedInUser();
            }

            // Below Android N inline reply is not used: the action is labelled quick reply when
            // the user is entitled and enabled it, plain reply otherwise, and opens
            // BackgroundQuickReplyService either way.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                if (loggedInUser != null && EntitlementUtil.hasQuickReply(loggedInUser) && storageWrapper.enableQuickReply()) {
                    builder.addAction(R.drawable.notification_reply,
                            context.getString(R.string.notification_quick_reply),
                            replyIntent);
                } else {
                    builder.addAction(R.drawable.notification_reply, context.getString(R.string.notification_reply), replyIntent);
                }
            } else {
                // From Android N an entitled user with quick reply enabled gets an inline reply
                // action whose text arrives under key "key_text_reply" at DirectReplyService.
                if (EntitlementUtil.hasQuickReply(loggedInUser)) {

                    if (storageWrapper.enableQuickReply()) {
                        // Lowers priority to default for MESSAGE_NOTIFICATION when inline reply is
                        // attached, overriding the high priority set for heads-up.
                        if (notificationId == MESSAGE_NOTIFICATION) {
                            builder.setPriority(Notification.PRIORITY_DEFAULT);
                        }

                        // Request code 0 on DirectReplyService, so the PendingIntent is shared and
                        // refreshed with each conversation id.
                        Intent intent = new Intent(context, DirectReplyService.class);
                        intent.putExtra(DirectReplyService.CONVERSATION_ID, conversationId);
                        intent.putExtra("key_text_reply", "key_text_reply");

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

            // Mark as Read is offered while notifications stay on the first conversation since the
            // last clear. The first call records its id; a different conversation later gets none
            // until clearPreviousConversation.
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

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(new Intent(context, HomeActivity.class));


            // Defaults to ConversationActivity; type 2 switches to GroupConversationActivity, and
            // only types 1 and 2 carry the conversation id extra.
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
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(pendingIntent);
        }

        // Delete intent reporting this notification id to BackgroundNotificationService.
        PendingIntent deleteIntent = buildDeleteIntent(notificationId);

        if(deleteIntent != null) {
            Logger.debug(TAG,
                    "showNotification() Setting notification Delete pending Intent: " + deleteIntent +
                            ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }

        final Notification notification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);

        // Only the notify call is guarded; sound and wake lock below run outside the try.
        try {
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }


        playSoundAndVibrate();

        Logger.debug(TAG,
                "enableWakeScreen - " + storageWrapper.enableWakeScreen());

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen and keyboard light on,
        // released after 5000 ms.
        if (storageWrapper.enableWakeScreen()) {
            Logger.debug(TAG,
                    "enableWakeScreen - wakelocking!");
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                final PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                wl.acquire(5000L);
            }

        }
    }

    /**
     * PendingIntent that tells BackgroundNotificationService which notification id was dismissed;
     * null only without a context. A random request code keeps each dismissal intent separate,
     * since they share component and action and FLAG_UPDATE_CURRENT would otherwise overwrite the
     * id extra.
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
     * A random request code keeps this HomeActivity intent apart from the multi-message content
     * intent in showNotification, which uses 2000. PendingIntent matching ignores extras and flags,
     * so a shared code would let whichever was built last set the NAVIGATE value (1 or 2) for
     * both notifications.
     */
    public void showNotificationForCalling(NotificationCompat.Builder builder, int notificationId, String conversationId) {

        Logger.debug(TAG, "showNotificationForCalling for missed call");

        Intent missedCallNotificationIntent;

        missedCallNotificationIntent = new Intent(context, HomeActivity.class);

        missedCallNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        missedCallNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        missedCallNotificationIntent.putExtra("com.android.gartabex.NAVIGATE", 2);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                random.nextInt(), missedCallNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Only notification id MISSED_CALL gets a dismissal intent.
        if(notificationId == MISSED_CALL) {
            PendingIntent deleteIntent = buildDeleteIntent(notificationId);
            if (deleteIntent != null) {
                Logger.debug(TAG,
                        "showNotificationForCalling() Setting notification Delete pending Intent: " + deleteIntent +
                                ", for notification id: " + notificationId);
                builder.setDeleteIntent(buildDeleteIntent(notificationId));
            }
        }

        // Voicemail keeps the content intent its caller set, if any.
        if (notificationId != VOICE_MAIL || builder.build().contentIntent == null) {
            builder.setContentIntent(pendingIntent);
        }

        // Built after the content intent decision so the posted notification carries it.
        final Notification notification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " +
                conversationId + " with ID: " + notificationId);

        // Unlike showNotification, no sound plays here; createMissedCallNotification plays it
        // before building.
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

    @Override
    public void createStaticCallNotification(String conversationId,
                                             ContactMethod sender,
                                             GartaBexCall gartaBexCall) {
        Logger.debug(TAG, "createStaticCallNotification");

        // In the foreground with heads-up enabled, an incoming call on Lollipop or later opens
        // InCallActivity and posts nothing.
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
        // Locked screen with heads-up and lock bypass enabled likewise opens InCallActivity for an
        // incoming call instead of posting.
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

        // Without the calling permissions nothing is posted, and the previous builder stays in
        // place.
        if(!EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS)) {

            Logger.debug(TAG, "Do not show notification if it doesn't have permissions");
            return;

        }

        String message = context.getResources().getString(R.string.notification_active_call);
        // A new builder replaces the field, so avatar results for the previous builder fail the
        // identity check in the listener.
        staticCallNotificationBuilder = new NotificationCompat.Builder(context);

        staticCallNotificationBuilder.setAutoCancel(false);
        staticCallNotificationBuilder.setSmallIcon(R.drawable.notification_n);

        String title = gartaBexCall.getDisplayString();


        if (RegexUtils.isRestrictedPhoneNumber(title)) {
            title = context.getResources().getString(R.string.restricted_caller);
        }

        staticCallNotificationBuilder.setContentTitle(title);
        // Ongoing, with auto cancel off, so the user cannot swipe the call notification away.
        staticCallNotificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            staticCallNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            staticCallNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            staticCallNotificationBuilder.setCategory(Notification.CATEGORY_STATUS);
        }

        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.toString());
        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.getDisplayString());

        if (gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATED || gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATING || gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTING) {
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_dialing));
            staticCallNotificationBuilder.setChannelId("active_call_channel_id");
        }
        else if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
            // Incoming calls use the high-importance calling channel; dialing and connected use
            // the quiet active-call channel.
            staticCallNotificationBuilder.setChannelId("calling_channel_id");
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_ringing));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
                // Incoming heads-up gets maximum priority and the call category.
                staticCallNotificationBuilder.setPriority(Notification.PRIORITY_MAX);
                staticCallNotificationBuilder.setVibrate(new long[0]);
                staticCallNotificationBuilder.setCategory(Notification.CATEGORY_CALL);

                Logger.debug(TAG, "createStaticCallNotification -> Build.VERSION.SDK_INT >= 21 incoming call, BackgroundCallingService gartaBexCall.toString(): " + gartaBexCall.toString());

                Intent rejectIntent = new Intent(context, BackgroundCallingService.class);
                rejectIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_reject_string));
                rejectIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                // Reject and accept share the service and differ only in extras, so random request
                // codes keep them as two PendingIntents.
                PendingIntent rejectPendingIntent = PendingIntent.getService(context, random.nextInt(), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.ic_decline_call, context.getString(R.string.incoming_call_reject_string), rejectPendingIntent);

                Intent acceptIntent = new Intent(context, BackgroundCallingService.class);
                acceptIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_accept_string));
                acceptIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                PendingIntent acceptPendingIntent = PendingIntent.getService(context, random.nextInt(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.ic_answer_call, context.getString(R.string.incoming_call_accept_string), acceptPendingIntent);
            }

        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTED) {
            // The "0:00" text is replaced by the elapsed time on each timer tick once
            // showNotificationForStaticCalling starts the timer.
            if (staticCallNotificationBuilder != null) {
                staticCallNotificationBuilder.setChannelId("active_call_channel_id");
                staticCallNotificationBuilder.setContentText("0:00");
            }
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.TERMINATED) {
            // Terminated removes the notification and returns without posting.
            staticCallNotificationBuilder.setChannelId("active_call_channel_id");
            removeStaticCallNotification();
            return;
        }

        staticCallNotificationBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        Logger.debug(TAG, "notificationSubtitle " + message);

        // message is the fixed active-call string; without a colon the ticker bolds the caller
        // label, using the restricted label for restricted numbers.
        if (message.contains(":")) {
            String part1 = message.substring(0, message.indexOf(":"));
            String part2 = message.substring(message.indexOf(":") + 1);
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" + part1 + "</b>" + part2));
        } else {
            String callerLabel = gartaBexCall.getDisplayString();


            if (RegexUtils.isRestrictedPhoneNumber(gartaBexCall.getDisplayString())) {
                callerLabel = context.getResources().getString(R.string.restricted_caller);
            }
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" + callerLabel + "</b> : " + message));

        }

        // Avatar order: contact, persona, bare contact method; with no sender a placeholder from
        // the display string is drawn and posted here.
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

            // Placeholder tile from the call's display string, sized like the other avatars.
            CharacterDrawable placeholder = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context, false);
            Bitmap placeholderBitmap = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64),
                    UIUtils.convertDpToPx(context, 64), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(placeholderBitmap);

            placeholder.setBounds(0, 0, placeholderBitmap.getWidth(),
                    placeholderBitmap.getHeight());
            placeholder.draw(canvas);

            if (placeholderBitmap != null) {
                staticCallNotificationBuilder.setLargeIcon(placeholderBitmap);

                wearableExtender.setBackground(placeholderBitmap);
                carExtender.setLargeIcon(placeholderBitmap);

            }

            showNotificationForStaticCalling(staticCallNotificationBuilder, gartaBexCall);
        }

    }

    /**
     * Shows the static call notification on the status bar.
     * @param notificationBuilder the Notification Builder providing the user and status message
     *         for the notification. If null, no notification will be shown.
     * @param call the call associated with the notification
     */
    public void showNotificationForStaticCalling(NotificationCompat.Builder notificationBuilder, GartaBexCall call) {

        Logger.debug(TAG, "showNotificationForStaticCalling " + call.getCallState());

        String address = call.getOtherPartyAddress();
        Intent intent = new Intent(context, InCallActivity.class);
        intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, address);
        intent.putExtra(InCallActivity.EXTRA_CALL_KIND,
                call.isIncomingCall() ? "INCOMING_CALL" : "OUTGOING_CALL");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Random request code gives each repost a fresh PendingIntent to InCallActivity with the
        // current direction.
        int pendingIntentId = random.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationBuilder != null) {

            notificationBuilder.setContentIntent(pendingIntent);
            staticCallNotification = notificationBuilder.build();
            Logger.debug(TAG, "add/remove -> Let's show the static notification for the incoming call");
            // The static call notification always uses id IN_CALL_NOTIFICATION, so this call and every timer tick
            // replace the same status bar entry instead of stacking new ones.
            manager.notify(IN_CALL_NOTIFICATION, staticCallNotification);
            
            // Starts the timer once per connected call: it runs 43200000 ms (twelve hours) and
            // ticks every 900 ms, computing elapsed time from the call's start time.
            if (call.getCallState() == GartaBexCall.CallState.CONNECTED && countDownTimer == null) {
                countDownTimer = new CustomCountDown(
                        ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI(),
                        call.getOtherPartyAddress(), 43200000, 900, call.getDisplayString(), call.getStartTime());
                countDownTimer.start();
            }
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            // Optional screen wake, released after 5000 ms.
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                    wakeLock.acquire(5000);
                }
            }

        } else {
            Logger.debug(TAG, "notificationBuilder is null");
        }
    }

    /**
     * Shows the a notification on the status bar. We also attempt to get an avatar according to the contact method
     * found. If null, no notification will be shown.
     * @param method the ContactMethod for the user who this notification is for
     * @param notificationBuilder the Notification Builder providing the user and status message for the notification
     * @param gartaBexCall the call associated to be showing
     */
    private void loadContactMethodAvatarForStaticNotification(ContactMethod method, NotificationCompat.Builder notificationBuilder,
            GartaBexCall gartaBexCall) {
        // A null builder does nothing; otherwise a character tile is drawn and the call is posted
        // at once.
        if (notificationBuilder != null) {
            loadContactMethodAvatarForNotification(method, notificationBuilder);
            showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
        }
    }

    /**
     * Creates and shows the ongoing inapp call notification with the given user's avatar.
     *
     * @param persona the Persona for the user who this notification is for
     * @param notificationBuilder the Inapp Ongoing Call Notification Builder to update and show with the loaded avatar.
     *     If null, the notification will not be shown.
     * @param gartaBexCall the call associated to be showing
     */
    private void loadPersonaAvatarForStaticNotification(Persona persona, NotificationCompat.Builder notificationBuilder, GartaBexCall gartaBexCall) {

        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);

        // The placeholder is drawn from the call's display string, not the persona.
        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context,
                false);
        Bitmap avatarBitmap = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatarBitmap);
        characterDrawable.setBounds(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight());
        characterDrawable.draw(canvas);

        if (notificationBuilder != null) {
            notificationBuilder.setLargeIcon(avatarBitmap);
        }

        // Loads the avatar only when both the stored and resolved URLs are non-empty; the listener
        // posts only if the builder is still current.
        if (!Util.isEmpty(persona.getAvatarUrl()) && !TextUtils.isEmpty(getAvatarUrl(persona))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona), new NotificationInAppCallHolder(notificationBuilder, gartaBexCall));
        } else {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
        }
    }

    /**
     * Shows the a notification on the status bar. We also attempt to get an avatar URL for the given contact.
     * @param contact the Contact for the user who this notification is for
     * @param notificationBuilder the Notification Builder providing the user and status message for the notification.
     *     If null, the avatar URL will not be loaded and the notification will not be shown.
     * @param gartaBexCall the call associated to be showing
     */
    private void loadContactAvatarForStaticNotification(Contact contact, NotificationCompat.Builder notificationBuilder,
            GartaBexCall gartaBexCall) {

        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        Logger.debug(TAG, "AvatarForNotification -> notificationBuilder : " + (notificationBuilder == null));

        // A null builder skips both the avatar and the post.
        if (notificationBuilder != null) {

            CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context, false);

            Bitmap avatarBitmap = Bitmap.createBitmap(UIUtils.convertDpToPx(context, 64), UIUtils.convertDpToPx(context, 64),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatarBitmap);
            characterDrawable.setBounds(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight());
            characterDrawable.draw(canvas);

            if (avatarBitmap != null && notificationBuilder != null) {
                notificationBuilder.setLargeIcon(avatarBitmap);
            }

            List<String> avatarUrls = UIUtils.getAvatarUrls(contact);

            if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
                imageLoaderService.getAvatarBitmap(getAvatarUrl(contact), new NotificationInAppCallHolder(notificationBuilder, gartaBexCall));

            } else {
                Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
                showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
            }
        }
    }

    /**
     * Posts a builder under the given id with a HomeActivity refresh intent, request code equal to
     * the id, then plays sound and optionally wakes the screen.
     */
    public void showNotification(NotificationCompat.Builder notificationBuilder, int notificationId) {

        Intent resultIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            notificationId,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationBuilder.setContentIntent(resultPendingIntent);

        Notification notification = notificationBuilder.build();
        manager.notify(notificationId, notification);

        playSoundAndVibrate();

        Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
        if (storageWrapper.enableWakeScreen()) {
            Logger.debug(TAG, "enableWakeScreen - wakelocking!");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                wakeLock.acquire(5000);
            }
        }
    }

    /**
     * Plays the appropriate sound, and vibrates when applicable.
     */
    private void playSoundAndVibrate() {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Do-not-disturb state, as judged by GeneralUtil, silences both sound and vibration.
        if (GeneralUtil.isZenModeEnabled(notificationManager)) {
            return;
        }

        Vibrator vibrator;

        Uri notificationSound;
        Ringtone ringTone;

        // Tone choice: the stored text tone URI, or no tone when it equals the "none" label; with
        // no stored value the system default notification sound, falling back to the bundled sound
        // if that lookup throws.
        String selectedSound = storageWrapper.getTextToneUri();
        if(!TextUtils.isEmpty(selectedSound)) {
            if (selectedSound.equalsIgnoreCase(context.getResources().getString(R.string.ringtone_none))) {
                ringTone = null;
            } else {
                notificationSound = Uri.parse(selectedSound);
                ringTone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);
            }
        } else {
            try {
                notificationSound = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                ringTone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);
            } catch (Exception e) {
                Logger.error(TAG, e);
                notificationSound = Uri.parse("android.resource://" + context.getPackageName() +
                        "/" + R.raw.incallbubbleclickmono);
                ringTone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);
            }

        }

        // The vibrator is used only when vibration on new messages is enabled.
        if(storageWrapper.enableVibrateOnNewMessage()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator = null;
        }

        // During a call with vibration enabled, the event vibrates for 500 ms and plays no tone;
        // with vibration disabled it falls through to the ringer-mode switch.
        if (staticCallNotification != null && vibrator != null) {
            vibrator.vibrate(500);
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Normal ringer plays the tone and vibrates when enabled; vibrate mode only vibrates;
        // silent does nothing.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringTone != null) {
                    try {
                        ringTone.play();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
                if(vibrator != null) {
                    vibrator.vibrate(500);
                }
                break;

            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                if(vibrator != null) {
                    vibrator.vibrate(500);
                }
                break;
        }
    }

    /**
     * Same as playSoundAndVibrate but with the bundled earnings sound and no do-not-disturb check.
     */
    public void playEarningSoundAndVibrate() {
        Vibrator vibrator;
        Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.earnings);
        Ringtone ringTone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);

        if(storageWrapper.enableVibrateOnNewMessage()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator = null;
        }

        if (staticCallNotification != null && vibrator != null) {
            vibrator.vibrate(500);
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringTone != null) {
                    // Unlike playSoundAndVibrate, a failure in play() is not caught here.
                    ringTone.play();
                }
                if(vibrator != null) {
                    vibrator.vibrate(500);
                }
                break;

            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                if(vibrator != null) {
                    vibrator.vibrate(500);
                }
                break;
        }
    }

    @Override
    public void changedToForeground() {
        isForegrounded = true;
    }

    @Override
    public void changedToBackground() {
        isForegrounded = false;
    }

    @Override
    public void changedToBackgroundWithDelay() {
        //do nothing
    }

    @Override
    public void changedToForegroundFromDelayed() {
        // do nothing
    }

    /**
     * This instance serves as its own NotificationListener.
     */
    @Override
    public NotificationListener getNotificationListener() {
        return this;
    }

    @Override
    public void destroy() {
        clearAllNotifications();
    }

    /**
     * Reads the global "zen_mode" setting and returns true for values 2 or 3; one named device and
     * versions before Jelly Bean MR1 return false. playSoundAndVibrate consults GeneralUtil
     * instead of this method.
     */
    public boolean isZenModeEnabled() {
        Logger.debug(TAG, "Build device = " + Build.DEVICE);
        if (Build.DEVICE.equalsIgnoreCase("OnePlus3")) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                int v = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                Logger.debug(TAG, "Zen Mode = " + String.valueOf(v));
                return v == 2 || v == 3;
            }
            catch(android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public HashMap<String, Integer> getNotificationsMapping() {
        return notificationsMapping;
    }

    /**
     * Timer for the connected call. Each tick looks up the call by address and either reposts the
     * elapsed time, or removes the notification once the call is gone.
     */
    private class CustomCountDown extends CountDownTimer {

        private final GartaBexAPI nexPlusApi;
        private final String otherPartyAddress;
        private final String displayString;
        private final long timeStamp;

        private CustomCountDown(GartaBexAPI nexPlusApi, String otherPartyAddress, long millisInFuture, long countDownInterval, String displayString, long timeStamp) {
            super(millisInFuture, countDownInterval);
            this.nexPlusApi = nexPlusApi;
            this.otherPartyAddress = otherPartyAddress;
            this.displayString = displayString;
            this.timeStamp = timeStamp;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try{
                Logger.debug(TAG, "onTick");
                if(staticCallNotificationBuilder != null) {
                    GartaBexCall call = nexPlusApi.getCallingService().getCall(otherPartyAddress);
                    if (call != null) {
                        // Elapsed seconds since the call start; a start 125 seconds ago formats as
                        // "02:05".
                        String timeStr = DateUtils.formatElapsedTime((System.currentTimeMillis() - timeStamp)/1000);
                        if (timeStr != null && staticCallNotification != null) {
                            staticCallNotificationBuilder.setContentText(timeStr);
                            staticCallNotificationBuilder.setContentTitle(displayString);
                            staticCallNotification = staticCallNotificationBuilder.build();
                            manager.notify(IN_CALL_NOTIFICATION, staticCallNotification);
                        }
                    } else {
                        // A call missing from the calling service removes the notification, which
                        // also cancels this timer.
                        removeStaticCallNotification();
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        @Override
        public void onFinish() {
            Logger.debug(TAG, "onFinish");
        }
    }

    /**
     * Resolves an avatar URL: a plain persona gives its own URL. A Contact prefers the persona of
     * its JID contact method, then tries its local avatars from last to first, appending the photo
     * directory, then the display photo. It returns null when nothing resolves.
     */
    public static String getAvatarUrl(Persona persona) {
        if (persona == null) {
            return null;
        }
        // Any persona that is not a Contact returns its stored URL directly, which may be empty.
        if(!(persona instanceof Contact)) {
            return persona.getAvatarUrl();
        }
        Contact contact = (Contact) persona;

        // A non-empty URL on the JID contact method's persona wins over local avatars.
        ContactMethod jidContactMethod = contact.getJidContactMethod();
        Persona jidPersona = jidContactMethod != null ? jidContactMethod.getPersona() : null;
        if (jidPersona != null && !TextUtils.isEmpty(jidPersona.getAvatarUrl())) {
            return jidPersona.getAvatarUrl();
        }
        String avatarUri;
        String [] localAvatars = contact.getLocalAvatars();
        if (localAvatars != null) {
            // Iterates from the last local avatar, so a later entry is preferred when several
            // resolve.
            for(int i = localAvatars.length - 1; i >= 0; i--) {
                avatarUri = null;
                Uri baseUri = Uri.parse(localAvatars[i]);
                try {
                    avatarUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
                } catch (NullPointerException e) {
                    Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                }
                // The display-photo path is tried only when the photo-directory path failed or
                // came out empty.
                if (TextUtils.isEmpty(avatarUri)) {
                    try {
                        avatarUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO).toString();
                    } catch (NullPointerException e) {
                        Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                    }
                }
                if (!TextUtils.isEmpty(avatarUri)) {
                    return avatarUri;
                }
            }
        }
        // No JID avatar and no usable local avatar.
        return null;
    }
}
