/*
 * Provides the push helpers the other push tests share, and tests text and missed-call pushes.
 * push builds a RemoteMessage from alternating keys and values and hands it to a freshly set-up
 * FCM service. action waits for a posted notification action with a given title. runStartedService
 * takes the next queued started-service intent and runs that service's start command. Checks poll
 * through AppRun.idleUntil with a time limit rather than reading the notifications once.
 */
package com.gartabex.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.contacts.DeviceContacts;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data pushes as FCM delivers them end in the notification the app builds; its actions work. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String SENDER = "+12125550123@sms.gartabex.com";

    /** Hands a data push to the app's FCM service as FCM would. */
    static void push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("gcm.example");
        // Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException
        // when the last key has no value.
        for (int i = 0; i < keyValues.length; i += 2) {
            b.addData(keyValues[i], keyValues[i + 1]);
        }
        // Each push gets a new service instance, created before the message is delivered to it.
        Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(b.build());
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification whose actions include one with the given title. */
    static Notification.Action action(String title) {
        Notification.Action[] found = new Notification.Action[1];
        AppRun.idleUntil(() -> {
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                // A notification with no actions has a null array, which is treated as empty.
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    // contentEquals compares the CharSequence title by its characters. If several
                    // actions match, the last one seen is kept.
                    if (title.contentEquals(a.title)) {
                        found[0] = a;
                    }
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull("no notification action " + title, found[0]);
        return found[0];
    }

    /** Runs the service the action's intent started, as the system would. */
    static android.app.Service runStartedService() throws Exception {
        // The intent is taken off Robolectric's queue of started services, so each call runs the
        // next one in order. An empty queue fails the assertion.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // The intent's explicit component supplies the class name, which must name a Service class
        // on the test classpath.
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName());
        // Builds the service with the started intent, runs onCreate, then onStartCommand with
        // flags 0 and start id 1, and returns the instance.
        return Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
    }

    static String myJid() {
        return AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
    }

    @Test
    public void textPushInlineReplySendsAndMarksRead() throws Exception {
        String email = "push-text@example.com";
        AppRun.registerAndLogIn(email, "Secret123");
        // This test grants the QUICK_REPLY entitlement; the no-entitlement test below withholds
        // it, and there Reply opens the conversation instead.
        AppRun.grantEntitlement(email, "QUICK_REPLY");
        // The user is fetched again after the grant and before the push arrives.
        AppRun.api().getUserService().fetchUserSync("push-test");

        push("pt", "0", "fj", SENDER, "tj", myJid(), "mid", "push-m1", "cid", "push-c1", "body", "+1 212-555-0123: are you coming?");

        Notification.Action reply = action(RuntimeEnvironment.getApplication().getString(com.gartabex.android.R.string.notification_quick_reply));
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // RemoteInput.addResultsToIntent copies only the results stored under each input's result
        // key. This key must match the one the app's quick-reply input uses, or no text reaches
        // the service.
        results.putCharSequence("key_text_reply", "on my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The typed intent is the fill-in intent, merged into the action's pending intent as when
        // the user submits a reply.
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        runStartedService();

        assertTrue(AppRun.idleUntil(() -> AppRun.backend().sentBodies(myJid(), SENDER).contains("on my way")
                && !AppRun.backend().markedRead(myJid()).isEmpty(), 10000));
    }

    @Test
    public void missedCallPushPostsMissedCallNotification() {
        AppRun.registerAndLogIn("push-missed@example.com", "Secret123");
        push("pt", "101", "fj", SENDER, "tj", myJid(), "body", "Missed call");

        String title = RuntimeEnvironment.getApplication().getString(com.gartabex.android.R.string.notification_missed_call);
        assertTrue(AppRun.idleUntil(() -> {
            Notification n = shadowOf(notifications()).getNotification(null, NotificationHandler.MISSED_CALL);
            // With no saved contact for the sender, the body must contain 555, taken from the
            // sender's number.
            return n == null ? false : title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    && n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("555");
        }, 5000));
    }

    @Test
    public void missedCallFromSavedContactShowsTheContact() {
        DeviceContacts.install();
        DeviceContacts.add("Rita Ring", "+12125550177", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CONTACTS_PERMISSIONS);
        AppRun.registerAndLogIn("push-missed-contact@example.com", "Secret123");
        // Home is launched before the push, and the wait below holds until the number resolves to
        // a contact method, so the push is handled with the contact already known.
        AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)); // loads the device's contacts
        assertTrue(AppRun.idleUntil(() -> !AppRun.api().getContactsService().isContactLoading()
                && AppRun.api().getContactsService().getContactMethodFromPhone("+12125550177") != null, 10000));
        // Only the caller's number is sent, under fn, and the notification text is expected to
        // name the saved contact.
        push("pt", "101", "fn", "+12125550177", "body", "Missed call");

        String text = RuntimeEnvironment.getApplication().getString(com.gartabex.android.R.string.notification_missed_call_body, "Rita Ring");
        assertTrue(AppRun.idleUntil(() -> {
            Notification n = shadowOf(notifications()).getNotification(null, NotificationHandler.MISSED_CALL);
            return n != null && text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }, 5000));
    }

    @Test
    public void replyWithoutQuickReplyEntitlementOpensConversation() throws Exception {
        AppRun.registerAndLogIn("push-noqr@example.com", "Secret123");
        push("pt", "0", "fj", SENDER, "tj", myJid(), "mid", "push-m2", "cid", "push-c2", "body", "+1 212-555-0123: call me");

        action(RuntimeEnvironment.getApplication().getString(com.gartabex.android.R.string.notification_reply)).actionIntent.send();
        runStartedService();

        Intent[] opened = new Intent[1];
        // The array lets the lambda keep the intent it polled, since a lambda can't assign a local
        // variable.
        assertTrue(AppRun.idleUntil(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        assertEquals(com.gartabex.android.activity.ConversationActivity.class.getName(), opened[0].getComponent().getClassName());
        // Launching the opened intent fails the test if ConversationActivity can't start from it.
        AppRun.launch(opened[0]);
    }
}
