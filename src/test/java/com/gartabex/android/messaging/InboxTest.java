package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.DateUtil;
import com.gartabex.util.Util;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A message from another user shows unread in the inbox; opening it marks it read; the reply reaches the sender;
 * after Back the inbox row still shows the reply and its time. A picture from the sender then shows as a small
 * thumbnail in a row no taller than before; a tap on the row's name opens the thread, a long press on it selects it.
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

            RecyclerView list = home.findViewById(R.id.list);
            int textRow = list.getChildAt(0).getHeight();
            sendPicture(a, me, id);
            assertTrue(AppRun.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.conversation_message_attachment_imageView))
                    .getDrawable() != null && !list.isLayoutRequested(), 10000));
            assertTrue(list.getChildAt(0).getHeight() + " px, a text row " + textRow + " px", list.getChildAt(0).getHeight() <= textRow);
            press(home, list.getChildAt(0).findViewById(R.id.conversation_title), 0);
            assertEquals(ConversationActivity.class.getName(), AppRun.nextStarted(home, 5000).getComponent().getClassName());
            press(home, list.getChildAt(0).findViewById(R.id.conversation_sub_title), ViewConfiguration.getLongPressTimeout() + 100);
            assertNotNull(((HomeActivity) home).getActionMode());
            assertTrue(AppRun.idleUntil(() -> list.getChildAt(0).findViewById(R.id.selected_imageView).isShown(), 5000));
            View window = home.getWindow().getDecorView(); // Back ends the selection (Home's action mode is shared)
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(AppRun.idleUntil(() -> ((HomeActivity) home).getActionMode() == null, 5000));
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

    /** A uploads a 640x480 picture encrypted with a new key, as its app would, and sends it in the thread. */
    private static void sendPicture(Peer a, String to, String thread) throws Exception {
        File in = File.createTempFile("plain", ".png");
        File out = File.createTempFile("sealed", null);
        try (FileOutputStream png = new FileOutputStream(in)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        String key = Util.getCipherKey();
        CryptoUtils.encryptFile(in, out, key);
        String url = AppRun.backend().addMedia(Files.readAllBytes(out.toPath()), "image/png");
        a.send("<message to=\"" + to + "\" type=\"chat\" id=\"p" + System.nanoTime() + "\"><thread>" + thread
                + "</thread><body></body><media xmlns=\"textplus:media\" href=\"" + url
                + "\" mime-type=\"image/png\" mediaAssetType=\"IMAGE\" mediaKey=\"" + key + "\"/></message>");
    }

    /** A finger put on the middle of the view, held for the time, then lifted. */
    private static void press(Activity screen, View at, long holdMs) {
        int[] xy = new int[2];
        at.getLocationInWindow(xy);
        float x = xy[0] + at.getWidth() / 2f;
        float y = xy[1] + at.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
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
