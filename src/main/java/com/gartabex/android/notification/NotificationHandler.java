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

public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG = NotificationHandler.class.getName();
    /**
     * Sentinel for the ID fields that hold no posted notification.
     */
    public static final int UNKNOWN_NOTIFICATION = -1;
    /**
     * Notification IDs must stay distinct. Posting with an ID already shown replaces that
     * notification.
     */
    public static final int IN_CALL_NOTIFICATION = 7331;
    public static final int MESSAGE_NOTIFICATION = 9331;
    public static final int DELIVERY_FAILED_NOTIFICATION = 9001;
    public static final int EARNINGS_NOTIFICATION = 8331;
    public static final int MISSED_CALL = 1338;
    public static final int FAILED_INCOMING_CALL_NOTIFICATION = 1339;
    public static final int VOICE_MAIL = 1340;
    public static final String MARKETING_CHANNEL_ID = "marketing_channel_id";
    public static final String ACTIVE_CALL_CHANNEL_ID = "active_call_channel_id";
    public static final String CALLING_CHANNEL_ID = "calling_channel_id";
    public static final String MESSAGE_CHANNEL_ID = "messages_channel_id";
    public static final String EARNING_CHANNEL_ID = "earn_channel_id";
    /**
     * MISC_GROUP and MESSAGE_GROUP hold the same string, so notifications using either end up in
     * one group.
     */
    private static final String MISC_GROUP = "com.gartabex.android.MESSAGE_GROUP";
    private static final int VIBRATION_DURATION = 500;
    private static final int STATIC_CALL_NOTIFICATION_DELAY = 900;
    private static final int NOTIFICATIONS_TO_STACK = 5;

    private static final String KEY_TEXT_REPLY = "key_text_reply";
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    private static final String MESSAGE_GROUP = "com.gartabex.android.MESSAGE_GROUP";

    private static final int WAKE_LOCK_TIMEOUT = 5000;

    private static NotificationHandler instance;

    private static double totalEarningsEarned;

    private RemoteInput remoteInput;


    private CountDownTimer countDownTimer;

    private int unknownNotification = UNKNOWN_NOTIFICATION;

    private int freshInstallNotification = UNKNOWN_NOTIFICATION;

    private int logoutNotification = UNKNOWN_NOTIFICATION;

    private NotificationEarningInterface notificationEarningInterface;

    private Context context;

    private NotificationManager manager;

    private NotificationCompat.Builder staticCallNotificationBuilder;


    private NotificationCompat.WearableExtender wearableExtender;

    private NotificationCompat.CarExtender carExtender;

    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;

    private boolean isForegrounded = false;

    private String previousConversationId = "";

    private List<MiscelanousNotifications> miscellanousNotificationsList;

    public static String PERSONA_INTENT_KEY = NotificationHandler.class.getSimpleName() + "persona";

    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";

    public static String CONVERSATION_TITLE_INTENT_KEY = NotificationHandler.class.getSimpleName() + "conversation_title";

    public static String CONVERSATION_MESSAGE_ID_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_id";

    public static String CONVERSATION_MESSAGE_TEXT_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_text";

    public static String CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_timestamp";

    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";

    public static String NOTIFICATION_CANCELLED_INTENT_ACTION = "notification_cancelled";

    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION = "mark_as_read";

    private static int PIXELATED_BITMAP_SIZE = 12;

    private Notification staticCallNotification;

    private Notification earningnotification;

    private Random random;

    /**
     * Static and synchronized, so it is shared across instances and safe to change from several
     * threads.
     */
    private static List<String> autoNotification = Collections.synchronizedList(new ArrayList<String>());

    private ArrayList<Observer> observers = new ArrayList<Observer>();

    private StorageWrapper storageWrapper;

    private HashMap<String, Integer> notificationsMapping;

    private ImageLoaderService imageLoaderService;

    public static int numMessages;
    public static int numMissedCalls, numEarnings;

    private boolean zenModeEnabled;

    /**
     * Hashtable methods are synchronized, so these maps can be touched from image loader callbacks
     * and other threads.
     */
    Hashtable<String, String> notifMessage = new Hashtable<String, String>();
    Hashtable<String, String> notifMissedCalls = new Hashtable<String, String>();
    Hashtable<String, Float> notifEarnings = new Hashtable<String, Float>();

    /**
     * This constructor leaves manager, storageWrapper, remoteInput and notificationsMapping unset.
     * The notify and cancel paths need the three-argument constructor.
     */
    public NotificationHandler(Context context) {
        this.context = context;
        this.miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        this.wearableExtender = new NotificationCompat.WearableExtender();
        this.carExtender = new NotificationCompat.CarExtender();
        this.random = new Random();
    }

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

        // Channels only exist from API 26. Re-creating an existing channel ID is allowed, but the
        // system keeps the importance chosen at first creation, so changing these levels does not
        // affect installed channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Message channel //
            String channelName = context.getResources().getString(R.string.messaging_notification_channel);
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
            // Low importance keeps the ongoing call notification silent and out of heads-up
            // display.
            notificationChannel = new NotificationChannel(ACTIVE_CALL_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_accent_color));
            manager.createNotificationChannel(notificationChannel);


            // Earning channel //
            channelName = context.getResources().getString(R.string.earning_notification_channel);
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
     * True when the bitmap takes at most 1 MiB (1,048,576 bytes). A 512x512 ARGB_8888 bitmap is
     * 512*512*4 = 1,048,576 bytes and passes; 600x600 is 1,440,000 and fails. The cast is
     * unchecked, so callers must pass a Bitmap.
     */
    private boolean getBitmapSize(Object avatarLogo) {
        // getAllocationByteCount only exists from API 19. Below that, getByteCount is the closest
        // measure.
        if (Build.VERSION.SDK_INT < 19) {
            return ((Bitmap) avatarLogo).getByteCount() <= (1024 * 1024);
        } else {
            return ((Bitmap) avatarLogo).getAllocationByteCount() <= (1024 * 1024);
        }
    }

    /**
     * The first call's arguments win. Later calls return the same instance and ignore the context,
     * loader and storage they pass.
     */
    public static synchronized NotificationHandler getInstance(Context context, ImageLoaderService imageLoaderService, StorageWrapper storageWrapper) {
        if (instance == null) {
            instance = new NotificationHandler(context, imageLoaderService, storageWrapper);
        }

        return instance;
    }

    @Override
    public void registerImageLoader(ImageLoaderService imageLoaderService) {
        // Avatar callbacks, and so the posting of held builders, reach this handler only through
        // the listener added here.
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
        // These counters are static and shared by every instance, so resetting them here affects
        // all handlers.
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
            // The ID is cancelled even when nothing is held locally, so the notification is
            // cleared whatever state this instance holds.
            manager.cancel(IN_CALL_NOTIFICATION);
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

        mBuilder.setAutoCancel(true);

        mBuilder.setSmallIcon(R.drawable.notification_n);

        String title = context.getResources().getString(R.string.low_internet_connection_call);
        // The string resource must contain one format slot for the contact name.
        String buildedTitle = String.format(title, contactName);

        mBuilder.setContentText(buildedTitle);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        // The light blinks with 1500 ms on and 1500 ms off.
        mBuilder.setLights(ContextCompat.getColor(context, R.color.notification_accent_color), 1500, 1500);

        // Category and visibility are API 21 features, so they are set only from there on.
        if (Build.VERSION.SDK_INT >= 21) {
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
        resultIntent.putExtra("com.android.gartabex.NAVIGATE", 2);

        stackBuilder.addNextIntent(resultIntent);

        playSoundAndVibrate();

        // The field records the last posted ID. It also serves as the request code, which keeps
        // this PendingIntent apart from ones made with other codes.
        unknownNotification = FAILED_INCOMING_CALL_NOTIFICATION;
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
     * Pairs a message text with the conversation it belongs to.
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
        GartaBexCall gartaBexCall;

        public NotificationInAppCallHolder(final NotificationCompat.Builder builder, final GartaBexCall gartaBexCall) {
            super();
            this.builder = builder;
            this.gartaBexCall = gartaBexCall;
        }
    }

    //This listener is use to the receive the callbacks when the imageloader loads the profile images from message participants or contacts.
    final ImageLoaderListener imageLoadingListener = new ImageLoaderListener() {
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
                    showNotificationForStaticCalling(holder.builder, holder.gartaBexCall);
            }  else if (contentHolder instanceof NotificationTextContentHolder) {
                NotificationTextContentHolder holder = (NotificationTextContentHolder) contentHolder;
                Logger.debug(TAG, "onGetAvatarBitmapFailed -> NotificationTextContentHolder: " + holder.toString());
                // Text holders are only posted for type 0. Other types are dropped here and in the
                // success callback.
                if (holder.notificationType == 0) {
                    showNotification(holder.persona, holder.builder, holder.notificationId, holder.conversationId, holder.conversation, holder.message);
                }
            }
        }

        @Override
        public void onGetAvatarBitmapSuccess(Object avatarLogo, Object contentHolder) {
            Logger.debug(TAG, "onGetAvatarBitmapSuccess -> Bitmap is " + ((avatarLogo != null) ? "NOT null" : "null"));
            if (avatarLogo != null && avatarLogo instanceof Bitmap && contentHolder instanceof NotificationContentHolder) {
                NotificationContentHolder holder = (NotificationContentHolder) contentHolder;
                if (getBitmapSize(avatarLogo)) {
                    holder.builder.setLargeIcon((Bitmap)avatarLogo);
                    // The wearable and car extenders are shared fields, so this background and
                    // icon stay on them for later notifications until replaced.
                    wearableExtender.setBackground((Bitmap)avatarLogo);
                    carExtender.setLargeIcon((Bitmap)avatarLogo);
                }
                Logger.debug(TAG, "onGetAvatarBitmapSuccess -> notificationContent: " + holder.toString());

                // Type 0 posts a message notification and type 1 a calling one. Any other type
                // posts nothing.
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
                // A holder with a null builder posts nothing, even when the avatar loaded.
                if (holder.builder != null) {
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
}
