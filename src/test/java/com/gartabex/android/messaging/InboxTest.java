package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.util.DateUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A message from another user shows unread in the inbox; opening it marks it read; the reply reaches the sender;
 * after Back the inbox row still shows the reply and its time.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Test
    public void unreadMessageOpenedAndAnswered() throws Exception {
        try (Peer a = new Peer(AppRun.backend(), "a" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("b" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            a.say(me, "t" + System.nanoTime(), "hello");
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
            String id = AppRun.api().getMessageService().getConversationsList(null).get(0).getId();
            assertEquals(1, AppRun.api().getMessageService().findConversationById(id).getNrOfUnreadConversationMessages());

            ActivityController<ConversationActivity> opened = openFromInbox("hello");
            Activity thread = opened.get();
            assertTrue(AppRun.idleUntil(() -> AppRun.api().getMessageService().findConversationById(id).getNrOfUnreadConversationMessages() == 0, 5000));

            EditText input = thread.findViewById(R.id.messageInput);
            assertFalse("nothing to send", thread.findViewById(R.id.sendButton).isEnabled());
            input.setText("hi a");
            thread.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> a.messageWith("hi a") != null, 5000));

            // Back leaves the thread (through an interstitial, whose task stack ends it) for the inbox.
            thread.onBackPressed();
            assertNotNull(AppRun.nextStarted(thread, 5000));
            opened.pause().stop().destroy();
            Activity home = inbox("hi a");
            TextView time = ((RecyclerView) home.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.conversation_timestamp);
            assertNotEquals(DateUtil.getShortenedDate(home, 0), time.getText().toString());
        }
    }

    /** The thread a push made for one contact is answered; the reply reaches the sender. */
    @Test
    public void messageByPushIsAnswered() throws Exception {
        String name = "a" + System.nanoTime();
        try (Peer a = new Peer(AppRun.backend(), name + "@example.com")) {
            AppRun.registerAndLogIn("b" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("gcm.example")
                    .addData("pt", "0").addData("fj", a.jid).addData("tj", me).addData("cid", "c" + System.nanoTime())
                    .addData("mid", "m" + System.nanoTime()).addData("body", "hello").build());
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
            Activity thread = openFromInbox(name).get();
            ((EditText) thread.findViewById(R.id.messageInput)).setText("hi a");
            thread.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> a.messageWith("hi a") != null, 5000));
        }
    }

    /** Opens Home's Messages page and waits for the text there. */
    private static Activity inbox(String text) {
        Activity home = AppRun.communicationsPage(0);
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(home).contains(text), 10000));
        return home;
    }

    /** Opens Home's Messages page and taps the thread whose row shows the text. */
    private static ActivityController<ConversationActivity> openFromInbox(String text) {
        Intent open = AppRun.tapInboxRow(text);
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ConversationActivity.class, open).setup();
    }
}
