package com.gartabex.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * This is a class to display notifications to get user's attention.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    public static final String TAG = NotificationHandler.class.getSimpleName();

    private Context context;

    private ImageLoaderService imageLoaderService;
    private StorageWrapper storageWrapper;

    private HashMap<String, Integer> notificationsMapping;

    private NotificationManager manager;

    /**
     * As long as this is non-null, message sounds are replaced by vibration only when vibration is
     * on; see playSoundAndVibrate.
     */
    private Notification staticCallNotification;
    private NotificationCompat.Builder staticCallNotificationBuilder;
    private CountDownTimer countDownTimer;

    private Random random;

    private boolean isForegrounded = false;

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
        // CLEAR_TOP brings an existing InCallActivity forward instead of stacking another copy on
        // top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is random so each call gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a fixed code would let a later call overwrite the address extra of
        // an earlier call's pending intent. Two random ints can still collide, though rarely.
        int pendingIntentId = random.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationBuilder != null) {

            notificationBuilder.setContentIntent(pendingIntent);
            staticCallNotification = notificationBuilder.build();
            Logger.debug(TAG, "add/remove -> Let's show the static notification for the incoming call");
            // The static call notification always uses id 7331, so this call and every timer tick
            // replace the same status bar entry instead of stacking new ones.
            manager.notify(7331, staticCallNotification);
            
            // The timer is created only while countDownTimer is null, so repeated CONNECTED
            // updates do not start a second timer.
            if (call.getCallState() == GartaBexCall.CallState.CONNECTED && countDownTimer == null) {
                // 43200000 ms is 12 hours of ticks, one every 900 ms. That is about 48000
                // refreshes over the timer's full lifetime.
                countDownTimer = new CustomCountDown(
                        ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI(),
                        call.getOtherPartyAddress(), 43200000, 900, call.getDisplayString(), call.getStartTime());
                countDownTimer.start();
            }
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                    // The timed acquire releases itself after 5 seconds, so no release call is
                    // needed.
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
        if (notificationBuilder != null) {
            // The avatar step runs first, so whatever it puts on the builder is included when the
            // notification is built.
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

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context,
                false);
        Bitmap avatarBitmap = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatarBitmap);
        // The bounds match the bitmap so the drawable fills the whole avatar.
        characterDrawable.setBounds(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight());
        characterDrawable.draw(canvas);

        // The letter avatar is set first, so the notification has an icon even if no downloaded
        // avatar replaces it.
        if (notificationBuilder != null) {
            notificationBuilder.setLargeIcon(avatarBitmap);
        }

        // Both the persona's own URL and the resolved URL must be non-empty. For a Contact the
        // resolved one can differ, coming from the JID persona or a local photo. If they are set,
        // showing is handed to the image loader along with the builder and call. If not, the
        // notification is shown now with the letter avatar.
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

        // A null builder means nothing happens: no avatar is drawn, none is loaded, and nothing is
        // shown.
        if (notificationBuilder != null) {

            CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(gartaBexCall.getDisplayString(), context, false);

            Bitmap avatarBitmap = Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64), UIUtils.convertPxToDp(context, 64),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatarBitmap);
            characterDrawable.setBounds(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight());
            characterDrawable.draw(canvas);

            if (avatarBitmap != null && notificationBuilder != null) {
                notificationBuilder.setLargeIcon(avatarBitmap);
            }

            List<String> avatarUrls = UIUtils.getAvatarUrls(contact);

            // Loading starts only if the contact's first avatar URL and the resolved URL are both
            // non-empty. Otherwise the letter avatar is shown right away.
            if (avatarUrls.size() > 0 && !TextUtils.isEmpty(avatarUrls.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
                imageLoaderService.getAvatarBitmap(getAvatarUrl(contact), new NotificationInAppCallHolder(notificationBuilder, gartaBexCall));

            } else {
                Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
                showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
            }
        }
    }

    public void showNotification(NotificationCompat.Builder notificationBuilder, int notificationId) {

        Intent resultIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        resultIntent = new Intent(context, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);
        stackBuilder.addNextIntent(resultIntent);

        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // FLAG_ONE_SHOT lets it fire once, and FLAG_UPDATE_CURRENT refreshes the extras when the
        // same id is reused.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            notificationId,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationBuilder.setContentIntent(resultPendingIntent);

        Notification notification = notificationBuilder.build();
        manager.notify(notificationId, notification);

        // Sound and vibration follow the notify call, so they also fire when an existing id is
        // updated.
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

        // In Do Not Disturb mode, nothing plays and nothing vibrates, whatever the user's tone and
        // vibration settings are.
        if (GeneralUtil.isZenModeEnabled(notificationManager)) {
            return;
        }

        Vibrator vibrator;

        Uri notificationSound;
        Ringtone ringTone;

        // There are three cases for the tone. An empty setting uses the system default
        // notification sound. A value equal to the "none" string gives no sound, although
        // vibration still applies. Anything else is parsed as a ringtone URI.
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
                // If looking up the default notification sound throws, the sound bundled with the
                // app is used instead.
                notificationSound = Uri.parse("android.resource://" + context.getPackageName() +
                        "/" + R.raw.incallbubbleclickmono);
                ringTone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);
            }

        }

        if(storageWrapper.enableVibrateOnNewMessage()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator = null;
        }

        // While a static call notification exists, a new message only vibrates and never plays its
        // tone. This applies only when vibration is enabled. With vibration off, the check is
        // skipped and the ringer mode logic below may still play the sound.
        if (staticCallNotification != null && vibrator != null) {
            vibrator.vibrate(500);
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Normal mode plays the tone and vibrates. Vibrate mode only vibrates. Silent mode does
        // neither. Any other mode value does nothing.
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
     * This path always uses the bundled earnings sound. Unlike playSoundAndVibrate, it skips the
     * Do Not Disturb check and does not catch errors from play().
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

        // The rule during a call is the same as for messages: vibrate only, as long as vibration
        // is enabled.
        if (staticCallNotification != null && vibrator != null) {
            vibrator.vibrate(500);
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringTone != null) {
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

    @Override
    public NotificationListener getNotificationListener() {
        return this;
    }

    @Override
    public void destroy() {
        clearAllNotifications();
    }

    public interface ImageNotificationCallback {
        //Callback containing the bitmap returned from downloading the image at a specific url.
        void onSuccess(Bitmap bitmap);
        void onFailure();
    }

    /**
     * On the OnePlus3 device this always reports false. Elsewhere, only zen_mode values 2 and 3
     * count as enabled. A missing setting, or an API level below 17, also gives false.
     */
    public boolean isZenModeEnabled() {
        Logger.debug(TAG, "Build device = " + Build.DEVICE);
        if (Build.DEVICE.equalsIgnoreCase("OnePlus3")) {
            return false;
        }

        // Settings.Global first exists at API 17, which is JELLY_BEAN_MR1.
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

    //--------------------------------------------------------------------------------------------
    //  Private Classes
    //--------------------------------------------------------------------------------------------

    private class MiscelanousNotifications {

        private String message;
        private String conversationId;

        private MiscelanousNotifications(String message, String conversationId) {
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

    class NotificationContentHolder {

        NotificationCompat.Builder builder;
        int notificationId;
        String conversationId;
        int notificationType;

        public NotificationContentHolder(NotificationCompat.Builder builder, int notificationId,
                String conversationId, int notificationType) {
            this.builder = builder;
            this.notificationId = notificationId;
            this.conversationId = conversationId;
            this.notificationType = notificationType;
        }

        /**
         * To String for debugging purpose
         */
        @Override
        public String toString() {
            return "notificationId: " + notificationId + " | conversationId: " + conversationId;
        }

    }

    class NotificationTextContentHolder {

        NotificationCompat.Builder builder;
        int notificationId;
        String conversationId;
        int notificationType;
        Persona persona;
        Conversation conversation;
        Message message;

        public NotificationTextContentHolder(NotificationCompat.Builder builder, int notificationId,
                String conversationId, int notificationType, Persona persona, Conversation conversation,
                Message message) {
            this.builder = builder;
            this.notificationId = notificationId;
            this.conversationId = conversationId;
            this.notificationType = notificationType;
            this.conversation = conversation;
            this.message = message;
            this.persona = persona;
        }

        /**
         * To String for debugging purpose
         */
        @Override
        public String toString() {
            return "NotificationTextContentHolder notificationId: "
                    + notificationId
                    + " | conversationId: "
                    + conversationId
                    + " | Persona: "
                    + persona
                    + " | Conversation: "
                    + conversation
                    + " | Message: "
                    + message;
        }

    }

    /**
     * This timer refreshes the ongoing call notification with elapsed call time on each tick. It
     * keeps running until the call disappears or 12 hours pass.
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
                        // Elapsed time is counted from the call's start time, not from when the
                        // timer started. For example, 125000 ms gives 125 s, formatted as "02:05";
                        // an hour or more adds an hours field.
                        String timeStr = DateUtils.formatElapsedTime((System.currentTimeMillis() - timeStamp)/1000);
                        // No update is made until a static call notification has been built at
                        // least once, so the timer cannot post one first.
                        if (timeStr != null && staticCallNotification != null) {
                            staticCallNotificationBuilder.setContentText(timeStr);
                            staticCallNotificationBuilder.setContentTitle(displayString);
                            staticCallNotification = staticCallNotificationBuilder.build();
                            manager.notify(7331, staticCallNotification);
                        }
                    } else {
                        // When the calling service no longer knows this address, the notification
                        // is removed instead of refreshed.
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
     * This holder carries the builder and call to the image loader, so the notification can be
     * shown once the avatar bitmap is available.
     */
    class NotificationInAppCallHolder {

        NotificationCompat.Builder builder;
        GartaBexCall gartaBexCall;

        public NotificationInAppCallHolder(NotificationCompat.Builder builder, GartaBexCall gartaBexCall) {
            this.builder = builder;
            this.gartaBexCall = gartaBexCall;
        }
    }

    /**
     * The lookup order is as follows. A non-Contact persona returns its own URL. A Contact prefers
     * a non-empty avatar URL on its JID persona, then its local avatars. Null input, or no match
     * at all, returns null.
     */
    public static String getAvatarUrl(Persona persona) {
        if (persona == null) {
            return null;
        }
        if(!(persona instanceof Contact)) {
            return persona.getAvatarUrl();
        }
        Contact contact = (Contact) persona;

        ContactMethod jidContactMethod = contact.getJidContactMethod();
        Persona jidPersona = jidContactMethod != null ? jidContactMethod.getPersona() : null;
        if (jidPersona != null && !TextUtils.isEmpty(jidPersona.getAvatarUrl())) {
            return jidPersona.getAvatarUrl();
        }
        String avatarUri;
        String [] localAvatars = contact.getLocalAvatars();
        if (localAvatars != null) {
            // Local avatars are scanned from last to first, so a later entry wins over an earlier
            // one.
            for(int i = localAvatars.length - 1; i >= 0; i--) {
                // This is reset each pass so a URI from a previous entry cannot carry over.
                avatarUri = null;
                Uri baseUri = Uri.parse(localAvatars[i]);
                try {
                    avatarUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
                } catch (NullPointerException e) {
                    Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                }
                // DISPLAY_PHOTO is tried only when appending CONTENT_DIRECTORY gave nothing or
                // threw.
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
        return null;
    }

}
