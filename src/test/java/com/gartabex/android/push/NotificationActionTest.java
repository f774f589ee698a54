/*
 * Posts text pushes to the FCM service, then fires the notification's Mark as Read action or its
 * delete intent and runs the service that intent starts. Started services are cleared just before
 * each intent is sent, so the next started service the helper runs is the one that intent started.
 * The dismissal test checks that after a delete the count behind the notification title starts
 * over.
 */
package com.gartabex.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A message notification's Mark as Read and its dismissal, handled by BackgroundNotificationService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    private static final String SENDER = "+12125550177@sms.gartabex.com";

    private static void textPush(String id, String body) {
        // Every push uses conversation id act-c1 and the same sender, so successive pushes land in
        // one conversation and the notification counts them together.
        PushTest.push("pt", "0", "fj", SENDER, "tj", PushTest.myJid(), "mid", id, "cid", "act-c1", "body", "+1 212-555-0177: " + body);
    }

    @Test
    public void markAsReadMarksConversationReadAndClearsNotification() throws Exception {
        AppRun.registerAndLogIn("push-markread@example.com", "Secret123");
        textPush("act-m1", "lunch?");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // only the action's service runs below
        PushTest.action(RuntimeEnvironment.getApplication().getString(R.string.mark_as_read_text)).actionIntent.send();
        PushTest.runStartedService();
        assertTrue(AppRun.idleUntil(() -> !AppRun.backend().markedRead(PushTest.myJid()).isEmpty()
                && shadowOf(PushTest.notifications()).getAllNotifications().isEmpty(), 10000));
    }

    @Test
    public void dismissingStartsTheCountAfresh() throws Exception {
        AppRun.registerAndLogIn("push-dismiss@example.com", "Secret123");
        textPush("act-m2", "first");
        textPush("act-m3", "second");
        AppRun.idleUntil(() -> !shadowOf(PushTest.notifications()).getAllNotifications().isEmpty(), 5000);
        Notification shown = shadowOf(PushTest.notifications()).getAllNotifications().get(0);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Sending the delete intent is what the system does when the user swipes the notification
        // away.
        shown.deleteIntent.send();
        android.app.Service dismissal = PushTest.runStartedService();
        assertTrue(AppRun.idleUntil(() -> shadowOf(dismissal).isStoppedBySelf(), 5000)); // its worker has cleared the count
        textPush("act-m4", "third");
        Notification[] next = new Notification[1];
        assertTrue(AppRun.idleUntil(() -> (next[0] = shadowOf(PushTest.notifications()).getAllNotifications().get(0))
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("third"), 5000));
        // The dismissed notification's title counted the two earlier texts. The one posted after
        // the dismissal is titled with the sender's number instead.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.multiple_new_messages, 2),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("+12125550177", next[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString()); // not a count of 3
    }
}
