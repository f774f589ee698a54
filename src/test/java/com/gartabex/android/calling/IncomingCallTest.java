/*
 * Feeds push messages straight into the app's Firebase messaging service to drive incoming-call
 * flows. A ringing push has pt 100 and carries the caller, a pick-up id and a channel; a
 * missed-call push has pt 101 and carries from and to addresses. Tests then act through the posted
 * notification's actions or the launched in-call activity, and check the calling service and
 * notification manager. ringingPush and action are shared helpers, and DialerTest reuses
 * ringingPush.
 */
package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.BackgroundCallingService;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.util.PermissionsUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A ringing-call push shows the call notification (Accept answers into the in-call screen), or over the open app the
 * ringing screen, whose Answer connects; a missed call's Call back calls the caller's address as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service is built through Robolectric so its creation has run, then it is handed a
     * RemoteMessage directly. The from value fills both the caller and body fields.
     */
    static void ringingPush(String from, String pickUpId) {
        GartabexFirebaseMessagingService fcm = Robolectric.setupService(GartabexFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("calls@fcm").addData("pt", "100").addData("fn", from)
                .addData("body", from).addData("pid", pickUpId).addData("ch", "sip-host-1").build());
    }

    /**
     * Finds a notification action by comparing its title with the string resource, returning null
     * when none matches so callers can assert on it. The notification must carry actions.
     */
    static Notification.Action action(Notification n, int title) {
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(RuntimeEnvironment.getApplication().getString(title))) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void ringingPushAnsweredFromNotification() throws Exception {
        // Pausing and stopping Home puts the app in the background, so the push posts a
        // notification instead of opening the ringing screen.
        CallRun.userWithCalling("incoming1@example.com", 5).pause().stop();
        shadowOf(app).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        ringingPush("+14155550177", "pick-77");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.idleUntil(() -> shadowOf(nm).getNotification(NotificationHandler.IN_CALL_NOTIFICATION) != null, 5000));
        Notification.Action accept = action(shadowOf(nm).getNotification(NotificationHandler.IN_CALL_NOTIFICATION), R.string.incoming_call_accept_string);
        assertNotNull(accept);

        // Cleared so the next started service is the one the Accept action starts, not one left
        // over from set-up.
        shadowOf(app).clearStartedServices();
        accept.actionIntent.send();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundCallingService.class.getName(), service.getComponent().getClassName());
        // The intent service does not run by itself here, so it is built with the captured intent
        // and its handler invoked directly.
        Robolectric.buildIntentService(BackgroundCallingService.class, service).create().handleIntent();
        Intent inCallIntent = CallRun.nextStarted(5000);
        assertEquals(InCallActivity.class.getName(), inCallIntent.getComponent().getClassName());
        Activity inCall = AppRun.launch(inCallIntent);
        // The answer succeeded once the engine has an active call and the end-call button is
        // visible.
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getCallingService().isActiveCall()
                && inCall.findViewById(R.id.button_end_call).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void ringingScreenAnswered() {
        // Home stays open here, so the push launches the in-call screen in its ringing state.
        CallRun.userWithCalling("incoming2@example.com", 5);
        shadowOf(app).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        ringingPush("+14155550179", "pick-79");
        Activity inCall = AppRun.launch(CallRun.nextStarted(5000));
        View answer = inCall.findViewById(R.id.button_incoming_accept_call);
        assertTrue(answer.isShown() && !inCall.findViewById(R.id.button_end_call).isShown());
        // The answer button carries the same accept string as its content description that the
        // notification's Accept action uses as its title.
        assertEquals(app.getString(R.string.incoming_call_accept_string), answer.getContentDescription());
        answer.performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getCallingService().isActiveCall()
                && !answer.isShown() && inCall.findViewById(R.id.button_end_call).isShown(), 10000));
    }

    @Test
    public void unansweredRingingEndsAfter40Seconds() {
        CallRun.userWithCalling("incoming40@example.com", 5).pause().stop();
        shadowOf(app).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        ringingPush("+14155550178", "pick-78");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.idleUntil(() -> shadowOf(nm).getNotification(NotificationHandler.IN_CALL_NOTIFICATION) != null, 5000));
        // Advancing the main looper by 39 seconds keeps the unanswered call alive, so exactly one
        // call remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(1, AppRun.api().getCallingService().getCallSize());
        // Two more seconds, 41 in all, passes the 40-second limit, after which the call and its
        // notification must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getCallingService().getCallSize() == 0
                && shadowOf(nm).getNotification(NotificationHandler.IN_CALL_NOTIFICATION) == null, 5000));
    }

    @Test
    public void missedCallIsCalledBack() throws Exception {
        CallRun.userWithCalling("missed1@example.com", 5).pause().stop();
        shadowOf(app).grantPermissions(PermissionsUtil.CALLING_PERMISSIONS);
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        // The fj value is a phone-number address and tj is this user's own address, so the missed
        // call is addressed to the logged-in user.
        Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("calls@fcm")
                .addData("pt", "101").addData("fj", "+14155550176@sms.gartabex.com").addData("tj", me).addData("body", "Missed call").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notification is looked up with a null tag and the MISSED_CALL id.
        assertTrue(AppRun.idleUntil(() -> shadowOf(nm).getNotification(null, NotificationHandler.MISSED_CALL) != null, 5000));
        Notification.Action callBack = action(shadowOf(nm).getNotification(null, NotificationHandler.MISSED_CALL), R.string.call_notification);
        assertNotNull(callBack);

        callBack.actionIntent.send();
        // Call back first starts an activity, which is launched here; that screen then starts the
        // in-call screen, so two starts are read in order.
        AppRun.launch(CallRun.nextStarted(5000));
        Intent inCall = CallRun.nextStarted(10000);
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        // The caller's address is used unchanged, domain included.
        assertEquals("+14155550176@sms.gartabex.com", inCall.getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
    }
}
