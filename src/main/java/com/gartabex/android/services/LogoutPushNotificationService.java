/*
 * Handles the three actions of the local logout-reminder notification, choosing a branch by exact
 * match on the intent action. DELETE cancels the logout alarm and logs a dismissal.
 * CREATE_NOTIFICATION shows the notification only while no user is logged in. CONTENT_INTENT
 * cancels the alarm and logs the tap, then, if the user is still logged out, opens
 * LandingPageActivity and clears the notification. A null intent, an empty action, a missing API
 * or any other action string is ignored.
 */
package com.gartabex.android.services;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

public class LogoutPushNotificationService extends IntentService {

    /**
     * Action strings compared case-sensitively with intent.getAction() in onHandleIntent.
     */
    public static final String DELETE               = "DELETE";
    public static final String CONTENT_INTENT       = "CONTENT_INTENT";
    public static final String CREATE_NOTIFICATION  = "CREATE_NOTIFICATION";
    public static final String LOGIN_INTENT         = "LOGIN_INTENT";

    private static String TAG = LogoutPushNotificationService.class.getSimpleName();

    /**
     * @param name Used to name the worker thread, important only for debugging.
     */
    public LogoutPushNotificationService(String name) {
        super(name);
    }

    /**
     * No-argument constructor used when the system creates the service; it names the worker thread
     * after the class.
     */
    public LogoutPushNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "onHandleIntent " + GeneralUtil.showIntentData(intent));
        Application application = this.getApplication();
        // Without a GartaBexApplication there is no API to reach, so the intent is dropped without
        // any logging beyond the line above.
        if (application != null && application instanceof GartaBexApplication) {
            GartaBexAPI gartaBexAPI = ((GartaBexApplication) application).getGartaBexAPI();

            // Rejecting an empty action here is what lets the equals calls below run without their
            // own null checks.
            if (gartaBexAPI == null || intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            if (intent.getAction().equals(DELETE)) {
                Logger.debug(TAG, "intent.getAction().equals(DELETE)");
                // A swipe-away cancels the pending logout alarm before the dismissal event is
                // logged.
                gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("localNotificationDismissed", null);
            } else if (intent.getAction().equals(CREATE_NOTIFICATION)) {
                // If the user service is missing, nothing is shown and no analytics event is
                // logged.
                if (gartaBexAPI.getUserService() != null) {
                    // A reminder created after the user has logged in again would be stale, so it
                    // is dropped.
                    if (gartaBexAPI.getUserService().isLoggedIn()) {
                        Logger.debug(TAG, "intent.getAction().equals(CREATE_NOTIFICATION) Dropping the notification since the user is already logged in");
                    } else {
                        Logger.debug(TAG, "intent.getAction().equals(CREATE_NOTIFICATION) gartaBexAPI.getNotificationHandler().createLogoutNotification()");
                        gartaBexAPI.getNotificationHandler().createLogoutNotification();
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("regLocalNotificationShown", null);
                    }
                }
            } else if (intent.getAction().equals(CONTENT_INTENT)){
                // The alarm is cancelled and the tap is logged before the login check, so both
                // happen even when the user turns out to be logged in.
                gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("localNotificationBodyTapped", null);
                if (gartaBexAPI.getUserService() != null) {
                    if (gartaBexAPI.getUserService().isLoggedIn()) {
                        Logger.debug(TAG, "intent.getAction().equals(CONTENT_INTENT) Dropping the notification since the user is already logged in");
                    } else {
                        Logger.debug(TAG, "intent.getAction().equals(CONTENT_INTENT) Starting landing page");
                        // A service has no task of its own, so the landing page needs
                        // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes any activities above an
                        // existing landing page instance.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                        Intent nextIntent = new Intent(getApplicationContext(), LandingPageActivity.class);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        stackBuilder.addNextIntent(nextIntent);
                        stackBuilder.startActivities();
                        // The notification is cleared only after the landing page has been
                        // started.
                        gartaBexAPI.getNotificationHandler().clearLogoutNotification();
                    }
                }
            }
        }
    }
}
