/*
 * Shows the local notification for users who installed but have not logged in, or records that it
 * was dismissed. A DELETE action logs a dismissal analytics event. Any other action shows the
 * notification when no user is logged in, and both show branches set the storage flag. Nothing
 * runs unless the application is a GartaBexApplication with an API object.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

public class FreshInstallPushNotificationIntentService extends IntentService {

    private static final String TAG = FreshInstallPushNotificationIntentService.class.getSimpleName();

    /**
     * Compared ignoring case against the intent's action; this is not the same string as the
     * DELETE constant in BackgroundMessagingService.
     */
    public static final String DELETE = "DELETE";

    public FreshInstallPushNotificationIntentService(String name) {
        super(name);
    }

    public FreshInstallPushNotificationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.debug(TAG, "onHandleIntent " + GeneralUtil.showIntentData(intent));

        if (getApplication() instanceof GartaBexApplication) {

            GartaBexAPI gartaBexAPI = ((GartaBexApplication) getApplication()).getGartaBexAPI();
            if (gartaBexAPI != null) {
                if (intent != null) {
                    if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(DELETE)) {
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("localNotificationDismissed", null);
                    } else {
                        if (!gartaBexAPI.getUserService().isLoggedIn()) {
                            gartaBexAPI.getNotificationHandler().createFreshInstallNotification();
                            // The flag is set on both branches, so a user who is already logged in
                            // also counts as having been shown the notification.
                            gartaBexAPI.getStorage().setFrehInstallNotificationShowed(true);
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("regLocalNotificationShown", null);
                        } else {
                            gartaBexAPI.getStorage().setFrehInstallNotificationShowed(true);
                            Logger.debug(TAG, "Dropping the notification since the user is already logged in");
                        }
                    }
                }
            }
        }
    }

}
