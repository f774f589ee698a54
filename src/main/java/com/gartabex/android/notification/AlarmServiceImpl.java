/*
 * Schedules two one-off wake-up alarms that start notification services, one after a fresh install
 * and one after logout. Both alarm instants come from the config service's timeouts, computed in
 * the constructor and again each time the config reports it has loaded. An alarm scheduled later
 * therefore fires relative to the last computation, not to the moment it is scheduled. Each
 * alarm's PendingIntent field also acts as a scheduled flag: the create method does nothing while
 * it is set, and the cancel method clears it.
 */
package com.gartabex.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import java.util.GregorianCalendar;

public class AlarmServiceImpl implements AlarmServiceWrapper, Destroyable, FireBaseConfigurationListener {

    private static final String TAG = AlarmServiceImpl.class.getSimpleName();

    /**
     * Distinct request codes keep the two PendingIntents apart, since PendingIntent.getService
     * matches an existing intent partly by request code.
     */
    private static final int REQUEST_CODE = 1337;
    private static final int LOGOUT_REQUEST_CODE = 1338;

    private final Context context;

    private final StorageWrapper storageWrapper;

    private final AlarmManager alarmManager;

    private FirebaseConfigService configurationService;

    private long alarmTime;

    private long logoutAlarmTime;

    /**
     * Non-null while this instance has scheduled the fresh-install alarm and not yet cancelled it.
     */
    private PendingIntent notificationPendingIntent;

    private PendingIntent logoutNotificationPendingIntent;

    /**
     * Current {@link GartaBexAPI} implementation.
     */
    private GartaBexAPI gartaBexAPI;

    public AlarmServiceImpl(Context context, StorageWrapper storageWrapper,
                            FirebaseConfigService configurationService) {
        this.context = context;
        this.storageWrapper = storageWrapper;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.configurationService = configurationService;
        // Listening lets the alarm times be recomputed once remote configuration arrives,
        // replacing the values from the initial build below.
        this.configurationService.registerFireBaseConfigurationListener(this);
        buildAlarmTimes();
    }

    /**
     * Both times are absolute wall-clock instants measured from the moment this runs, not from
     * when an alarm is scheduled. For example, a login timeout of 30 gives now + 1,800,000 ms, and
     * a logout timeout of 24 gives now + 86,400,000 ms. The login product is computed in int, so it
     * stays exact only up to 35,791 minutes.
     */
    private void buildAlarmTimes() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        int loginNotificationTimeOut = configurationService.getLoginNotificationTimeout();
        Logger.debug(TAG, "loginNotificationTimeout " + loginNotificationTimeOut);
        int logoutNotificationTimeOut = configurationService.getLogoutNotificationTimeout();
        Logger.debug(TAG, "logoutNotificationTimeOut " + logoutNotificationTimeOut);
        // Login timeout is in minutes, logout timeout is in hours
        alarmTime = gregorianCalendar.getTimeInMillis() +
                (loginNotificationTimeOut * 60 * 1000);
        logoutAlarmTime = gregorianCalendar.getTimeInMillis() +
                (logoutNotificationTimeOut * 60L * 60 * 1000);
    }

    @Override
    public void createFreshInstallAlarmNotification() {
        // This stored flag outlives this instance, and within this class it is set only by
        // cancelFreshInstallAlarmNotification.
        boolean showed = storageWrapper.isFreshInstallNotificationShowed();
        Logger.debug(TAG, "createFreshInstallAlarmNotification " + showed);
        if (!showed) {
            Intent intentService = new Intent(context, FreshInstallPushNotificationIntentService.class);
            if (notificationPendingIntent == null) {
                notificationPendingIntent = PendingIntent.getService(context, REQUEST_CODE, intentService, 0);
                // Before KitKat, set delivers at the exact time; from KitKat on, set may be
                // batched, so setExact is used to keep alarmTime.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, notificationPendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, notificationPendingIntent);
                }
            } else {
                Logger.debug(TAG, "Not showing the notification since it has already been scheduled.");
            }

        } else {
            Logger.debug(TAG, "Not showing the notification since it has already seen.");
        }
    }

    @Override
    public void cancelFreshInstallAlarmNotification() {
        if (notificationPendingIntent != null) {
            Logger.debug(TAG, "cancelFreshInstallAlarmNotification()");
            alarmManager.cancel(notificationPendingIntent);
            // Cancelling counts as shown, so later create calls skip scheduling, including from
            // new instances that read the same storage.
            this.storageWrapper.setFrehInstallNotificationShowed(true);
            notificationPendingIntent = null;
        } else {
            Logger.debug(TAG, "cancelFreshInstallAlarmNotification() No pending intent, no alarm request");
        }

    }

    @Override
    public void createLogoutAlarmNotification() {
        if (logoutNotificationPendingIntent == null) {
            Logger.debug(TAG, "createLogoutAlarmNotification(), logoutAlarmTime: " + logoutAlarmTime);
            Intent intentService = new Intent(context, LogoutPushNotificationService.class);
            intentService.setAction("CREATE_NOTIFICATION");
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent, and
            // FLAG_ONE_SHOT lets it be sent only once.
            logoutNotificationPendingIntent = PendingIntent.getService(context, LOGOUT_REQUEST_CODE, intentService,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, logoutAlarmTime, logoutNotificationPendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, logoutAlarmTime, logoutNotificationPendingIntent);
            }
        } else {
            Logger.debug(TAG, "Not showing the notification since it has already been scheduled.");
        }
    }

    @Override
    public void cancelLogoutAlarmNotification() {
        if (logoutNotificationPendingIntent != null) {
            Logger.debug(TAG, "cancelLogoutAlarmNotification()");
            alarmManager.cancel(logoutNotificationPendingIntent);
            // Clearing the field allows a later createLogoutAlarmNotification call to schedule
            // again with the current logoutAlarmTime.
            logoutNotificationPendingIntent = null;
        } else {
            Logger.debug(TAG, "cancelLogoutAlarmNotification() No pending intent, no alarm request");
        }
    }

    @Override
    public void destroy() {
        // Only the listener is removed; alarms already handed to AlarmManager stay scheduled.
        configurationService.unregisterFireBaseConfigurationListener(this);
    }

    @Override
    public void onFireBaseConfigurationLoaded() {
        Logger.debug(TAG, "onFireBaseConfigurationLoaded()");
        // Alarms already scheduled keep their old times, because the create methods skip while
        // their pending intent is set; only alarms created after this call use the new times.
        buildAlarmTimes();

        if(context != null){
            // The cast requires the application object to be a GartaBexApplication.
            gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        }
    }

    /**
     * On failure, alarmTime and logoutAlarmTime keep the values from the last buildAlarmTimes
     * call.
     */
    @Override
    public void onFireBaseConfigurationLoadingFailed() {
        // no-op
    }
}
