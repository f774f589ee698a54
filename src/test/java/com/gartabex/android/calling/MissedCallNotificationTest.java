package com.gartabex.android.calling;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.gartabex.android.AppRun;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J32: a missed-call push posts the missed-call notification for the caller. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {
    @Test
    public void missedCallPushNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        CallRun.userWithCalling("missed1@example.com", 0).pause().stop();
        GartabexFirebaseMessagingService fcm = Robolectric.setupService(GartabexFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("calls@fcm").addData("pt", "101").addData("fn", "+14155550166")
                .addData("body", "Missed call").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.idleUntil(() -> {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getId() == NotificationHandler.MISSED_CALL) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }
}
