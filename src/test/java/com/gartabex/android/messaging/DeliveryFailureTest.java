/*
 * Checks how a bounced send is reported. Each test logs in a new user, opens the thread with a
 * peer from its inbox row and sends a text. The peer then answers with an XMPP error stanza that
 * carries the sent message's id. If the thread has been paused and stopped, a service-unavailable
 * error must post the delivery-failure notification, whose actions resend or delete. If the thread
 * is open, it must mark the stored message failed and post nothing. A policy-violation error shows
 * the failed label in the open thread. sendFromThread sets the conversation field that saved()
 * reads, so it has to run first.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.BackgroundMessagingService;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** A send that bounces while the app is in the background posts the delivery-failure notification (Resend, Delete); in the open thread it posts none. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryFailureTest {

    /**
     * Set by sendFromThread and read by saved(); it stays null until a send has been made.
     */
    private Conversation conversation;

    /** The peer's side answers the message with service-unavailable. */
    private static void bounce(Peer b, String body) throws Exception {
        // The peer must already have received the body, since the id and sender are taken from
        // that received stanza.
        String sent = b.messageWith(body);
        // The regex keeps the message element's id attribute, so the error answers that same
        // stanza; its to address is the sent stanza's from, which routes the error back to the
        // sender.
        String id = sent.replaceAll(".*<message[^>]* id=\"([^\"]*)\".*", "$1");
        b.send("<message type=\"error\" id=\"" + id + "\" to=\"" + sent.replaceAll(".*<message[^>]* from=\"([^\"]*)\".*", "$1")
                + "\"><error type=\"cancel\"><service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></message>");
    }

    /**
     * Polls the shadow notification manager for the delivery-failure id until it shows or waitMs
     * passes. On timeout it returns null instead of failing, which lets a test assert that nothing
     * was posted.
     */
    private static Notification failureNotification(long waitMs) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda hand out the notification it found.
        Notification[] shown = new Notification[1];
        AppRun.idleUntil(() -> (shown[0] = shadowOf(nm).getNotification(NotificationHandler.DELIVERY_FAILED_NOTIFICATION)) != null, waitMs);
        return shown[0];
    }

    /**
     * Fires the chosen action's PendingIntent, then runs the service start it produced by hand,
     * because Robolectric only records the start.
     */
    private static void tap(Notification n, int action) throws Exception {
        // Started services are cleared first, so getNextStartedService returns the start this tap
        // caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        n.actions[action].actionIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created and then given onStartCommand with start id 1, as for a first
        // start.
        Robolectric.buildService(BackgroundMessagingService.class, started).create().startCommand(0, 1);
    }

    /** The user opens the thread with b (its inbox row shows b's name), types the text and taps send; b receives it. */
    private ActivityController<ConversationActivity> sendFromThread(Peer b, String text) {
        AppRun.registerAndLogIn("fail-a" + System.nanoTime() + "@example.com", "secret123");
        ContactMethod toB = AppRun.api().getContactsService().getAndAddContactMethod(null, b.jid,
                ContactMethod.ContactMethodType.JID, null, null);
        // The conversation is looked up by both members, the peer and the user, which is the same
        // member set the thread works on.
        conversation = AppRun.api().getMessageService().getConversation(Arrays.asList(toB,
                AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod()));
        ActivityController<ConversationActivity> thread = Robolectric.buildActivity(ConversationActivity.class, AppRun.tapInboxRow(b.name)).setup();
        Activity screen = thread.get();
        // Send is tapped only after the message service reports a connection.
        assertTrue(AppRun.idleUntil(AppRun.api().getMessageService()::isConnected, 10000));
        ((EditText) screen.findViewById(R.id.messageInput)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
        assertTrue(AppRun.idleUntil(() -> b.messageWith(text) != null, 10000));
        return thread;
    }

    private List<Message> saved() {
        return AppRun.api().getDatabaseWrapper().getMessages(conversation.getId(),
                AppRun.api().getUserService().getLoggedInUser(), AppRun.api().getContactsService(), true);
    }

    @Test
    public void bouncedSendPostsNotificationWithResendAndDelete() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "fail-b" + System.nanoTime() + "@example.com")) {
            // Pausing and stopping the activity puts the app in the background before the bounce
            // arrives.
            sendFromThread(b, "are you there").pause().stop();
            bounce(b, "are you there");
            Notification failed = failureNotification(10000);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delivery_failed_one_message), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("are you there", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.btn_resend), failed.actions[0].title.toString());

            // Clearing the peer's record means the next match for the text can only be the resent
            // copy.
            b.received.clear();
            tap(failed, 0);
            assertTrue(AppRun.idleUntil(() -> b.messageWith("are you there") != null, 10000));

            // The second bounce posts a fresh notification. Its action 1, Delete, must leave no
            // stored messages for the conversation, so saved() returns null.
            bounce(b, "are you there");
            tap(failureNotification(10000), 1);
            assertTrue(AppRun.idleUntil(() -> saved() == null, 5000));
        }
    }

    @Test
    public void bounceWhileInTheThreadPostsNothing() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "fail-b" + System.nanoTime() + "@example.com")) {
            sendFromThread(b, "still here");
            bounce(b, "still here");
            // The first stored message is the one just sent, so its failed status shows the error
            // was applied to it.
            assertTrue(AppRun.idleUntil(() -> saved().get(0).getMessageStatus() == Message.MESSAGE_STATUS_SENDING_FAILED, 10000));
            // The short wait comes after the status check above, by which point the error has
            // already been processed.
            assertNull(failureNotification(500));
        }
    }

    @Test
    public void policyRefusalOfAnotherKindShowsFailed() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "fail-b" + System.nanoTime() + "@example.com")) {
            // The thread stays open here; only the error condition differs from the bounce helper.
            Activity screen = sendFromThread(b, "over the limit").get();
            String sent = b.messageWith("over the limit");
            // The id and from are extracted as in bounce, but the error carries a policy-violation
            // condition and a text element.
            b.send("<message type=\"error\" id=\"" + sent.replaceAll(".*<message[^>]* id=\"([^\"]*)\".*", "$1") + "\" to=\""
                    + sent.replaceAll(".*<message[^>]* from=\"([^\"]*)\".*", "$1") + "\"><error type=\"cancel\"><policy-violation xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                    + "<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">Daily message limit reached</text></error></message>");
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(screen).contains(screen.getString(R.string.label_message_status_failed)), 10000));
        }
    }
}
