/*
 * Lets the app set its re-engagement alarm, fires it, and checks the notification the started
 * service posts. fireAlarm waits for the next scheduled alarm and requires it to be due more than
 * ten minutes ahead. It then clears services started earlier, fires the alarm and runs the one
 * service the alarm starts. posted waits for a notification with the given id and title. One test
 * fires the alarm set after a fresh launch while logged out, the other the alarm set after signing
 * out.
 */
package com.gartabex.android.push;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The re-engagement alarms the app sets fire its reminder services, which post their notifications. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /** Waits for the alarm the app set, checks it is set for later, fires it as the system would at its time and runs the service it starts. */
    private static void fireAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppRun.idleUntil(() -> alarms.peekNextScheduledAlarm() != null, 5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        // 10 * 60 * 1000 is 600000 ms, so an alarm due within ten minutes of now fails.
        assertTrue("the reminder is due at once", alarm.getTriggerAtMs() > System.currentTimeMillis() + 10 * 60 * 1000);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // those the screens started before
        // Robolectric fires the alarm by sending its pending intent, which queues the reminder
        // service run at the next step.
        alarms.fireAlarm(alarm);
        PushTest.runStartedService();
    }

    private static boolean posted(int id, int title) {
        String expected = RuntimeEnvironment.getApplication().getString(title);
        return AppRun.idleUntil(() -> {
            Notification n = shadowOf(PushTest.notifications()).getNotification(null, id);
            return n != null && expected.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }, 5000);
    }

    @Test
    public void freshInstallReminderPostsWhenNotLoggedIn() throws Exception {
        AppRun.backend();
        AppRun.launch(AppRun.launcherIntent());
        fireAlarm();
        assertTrue(posted(1336, R.string.title_fresh_install_notification));
    }

    @Test
    public void signOutReminderPostsAfterLogout() throws Exception {
        String email = "reminder-out@example.com";
        AppRun.registerAndLogIn(email, "Secret123");
        Activity more = AppRun.homeTab(HomeActivity.TAB_MORE); // Home registers the device
        assertTrue(AppRun.idleUntil(() -> !AppRun.backend().devices(email).isEmpty(), 10000));
        // This is the API object in use before sign-out. The wait below takes a different object
        // from AppRun.api() as the sign-out having finished.
        Object before = AppRun.api();
        AppRun.idleUntil(() -> more.findViewById(R.id.sign_out_settings) != null, 2000);
        more.findViewById(R.id.sign_out_settings).performClick();
        Activity logout = AppRun.launch(AppRun.nextStarted(more, 2000));
        // The test clicks whichever sign-out button the logout screen shows.
        View signOut = logout.findViewById(R.id.sign_out);
        (signOut.isShown() ? signOut : logout.findViewById(R.id.no_matchables_sign_out)).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.api() != before, 10000));
        fireAlarm();
        assertTrue(posted(1340, R.string.title_logout_notification));
    }
}
