/*
 * Each test logs in a fresh user and gets a thread with the peer, mostly through open (Compose,
 * pick the peer, send a first message). It then drives one thread action and checks both the
 * peer's received lines and what the screen shows. Rows are reached by adapter position through
 * row, with position 0 being the newest message, and shows and typingRow read a label or the
 * typing bubble from them. tapFailed is the common start of the two failure tests: the peer
 * refuses a body and the user opens the resend/delete bar. pullInboxToRefresh makes the inbox
 * refetch, so that server-side state reaches a reopened thread.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.fragment.BlockingCustomDialogFragment;
import com.gartabex.data.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The chat thread's own actions, each against a second user on the stub server's relay. */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
    /**
     * Namespace of the chat-state elements the peer sends to start and stop its typing indicator.
     */
    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

    @Test
    public void typingIsSentAndThePeersTypingIsShown() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            ((EditText) thread.findViewById(R.id.messageInput)).setText("wai");
            // Typing into the input alone, without sending, must make the app send a composing
            // element to the peer.
            assertTrue(AppRun.idleUntil(() -> b.received.stream().anyMatch(l -> l.contains("<composing")), 5000));

            b.send("<message to=\"" + me() + "\" type=\"chat\"><composing xmlns=\"" + CHAT_STATES + "\"/></message>");
            // The peer's composing element shows the typing bubble in the newest row, and its
            // paused element removes it again.
            assertTrue(AppRun.idleUntil(() -> typingRow(thread) != null, 5000));
            b.send("<message to=\"" + me() + "\" type=\"chat\"><paused xmlns=\"" + CHAT_STATES + "\"/></message>");
            assertTrue(AppRun.idleUntil(() -> typingRow(thread) == null, 5000));
        }
    }

    @Test
    public void newestMessageShowsSentThenDeliveredThenReadAfterTheInboxIsRefreshed() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            // The thread id is taken from the first message as the peer received it: for
            // ...<thread>t1</thread>... the replacement leaves t1.
            String threadId = b.messageWith("hello").replaceAll(".*<thread>(.*)</thread>.*", "$1");
            try (Peer otherPhone = new Peer(AppRun.backend(), me())) { // the server keeps what it sends; this phone never hears of it
                otherPhone.say(b.jid, threadId, "from my tablet");
                assertTrue(AppRun.idleUntil(() -> b.messageWith("from my tablet") != null, 5000));
            }
            ((EditText) thread.findViewById(R.id.messageInput)).setText("again");
            thread.findViewById(R.id.sendButton).performClick();
            // Both the peer's copy and a Sent label on the newest row are awaited; that label is
            // what the receipt below turns into Delivered.
            assertTrue(AppRun.idleUntil(() -> b.messageWith("again") != null && shows(thread, 0, R.string.label_message_status_sent), 5000));
            assertFalse(shows(thread, 1, R.string.label_message_status_sent)); // the older message shows its time alone
            // A delivery receipt naming the message id. The greedy .* makes the regex take the
            // last id="…" attribute in the line: for <message to="x" id="m1"> it yields m1.
            b.send("<message to=\"" + me() + "\" id=\"r" + System.nanoTime() + "\"><received xmlns=\"urn:xmpp:receipts\" id=\""
                    + b.messageWith("again").replaceAll(".* id=\"([^\"]*)\".*", "$1") + "\"/></message>");
            assertTrue(AppRun.idleUntil(() -> shows(thread, 0, R.string.label_message_status_delivered), 5000));

            // After the refresh the thread is opened again from the inbox, and the tablet message,
            // known only to the server, must now show, with the newest status still Delivered.
            pullInboxToRefresh();
            Activity refreshed = AppRun.openThread(b.name);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(refreshed).contains("from my tablet")
                    && shows(refreshed, 0, R.string.label_message_status_delivered), 5000));
            // The peer marks the thread read; Read appears only after another refresh and reopen.
            b.read(threadId);
            pullInboxToRefresh();
            Activity read = AppRun.openThread(b.name);
            assertTrue(AppRun.idleUntil(() -> shows(read, 0, R.string.label_message_status_read), 5000));
        }
    }

    @Test
    public void draftIsKeptWhenLeavingTheThread() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            // A controller is used so the thread can be paused, stopped and destroyed by hand
            // right after typing, which is the lifecycle in which the draft has to be kept.
            ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class, open(b, "hello")).setup();
            ((EditText) first.get().findViewById(R.id.messageInput)).setText("see you at");
            first.pause().stop().destroy();

            EditText input = AppRun.openThread(b.name).findViewById(R.id.messageInput);
            // The reopened thread's input must fill with the draft within 5 s.
            assertTrue(AppRun.idleUntil(() -> "see you at".equals(input.getText().toString()), 5000));
        }
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            tapFailed(thread, b, "hello");
            thread.findViewById(R.id.resend_error_message_button).performClick();
            // The peer must hold exactly two copies of hello, the refused first send and the
            // resend, and Sent must show afterwards.
            assertTrue(AppRun.idleUntil(() -> b.received.stream().filter(l -> l.contains("<body>hello</body>")).count() == 2
                    && AppRun.visibleTexts(thread).contains(thread.getString(R.string.label_message_status_sent)), 5000));
        }
    }

    @Test
    public void failedMessageIsDeletedAfterAnEarlierResend() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            tapFailed(thread, b, "hello");
            thread.findViewById(R.id.resend_error_message_button).performClick();
            View bar = thread.findViewById(R.id.message_error_bottom_bar);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains(thread.getString(R.string.label_message_status_sent))
                    && bar.getVisibility() == View.GONE, 5000));
            row(thread, 0).findViewById(R.id.message_status_textView).performClick(); // "Sent" offers no resend/delete
            assertEquals(View.GONE, bar.getVisibility());
            ((EditText) thread.findViewById(R.id.messageInput)).setText("oops");
            thread.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> b.messageWith("oops") != null, 5000));
            tapFailed(thread, b, "oops");
            // The earlier hello row, now at position 1, must not show Failed; only the refused
            // oops does.
            assertFalse(AppRun.visibleTexts(row(thread, 1)).contains(thread.getString(R.string.label_message_status_failed)));
            // Deleting must remove oops from the thread and from the message store, looked up by
            // the id in the peer's copy, while hello stays.
            thread.findViewById(R.id.delete_error_message_button).performClick();
            assertTrue(AppRun.idleUntil(() -> !AppRun.visibleTexts(thread).contains("oops"), 5000));
            assertTrue(AppRun.visibleTexts(thread).contains("hello"));
            assertNull(AppRun.api().getMessageService().getMessageById(b.messageWith("oops").replaceAll(".* id=\"([^\"]*)\".*", "$1")));
        }
    }

    @Test
    public void messageTextIsCopied() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            assertTrue(AppRun.idleUntil(() -> row(thread, 0) != null, 5000));
            row(thread, 0).findViewById(R.id.msg_textView).performLongClick();
            // The long press opens a list dialog whose first item must be Copy message.
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Copy message", menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu.getListView()).performItemClick(0);
            ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
            // Choosing that item puts the message text on the clipboard as its first clip item.
            assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void peerIsBlockedFromTheMenu() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            Activity thread = AppRun.launch(open(b, "hello"));
            shadowOf(thread).clickMenuItem(R.id.menu_block);
            Fragment[] dialog = new Fragment[1];
            // The block confirmation is a child fragment of the activity's first fragment, found
            // by its tag; the one-slot array lets the lambda keep it for the click on its positive
            // button.
            assertTrue(AppRun.idleUntil(() -> (dialog[0] = ((FragmentActivity) thread).getSupportFragmentManager().getFragments()
                    .get(0).getChildFragmentManager().findFragmentByTag("BaseFragmentTAG_DIALOG_BLOCKING_CONFIRMATION")) != null, 2000));
            ((AlertDialog) ((BlockingCustomDialogFragment) dialog[0]).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String me = me();
            // Blocking must reach the backend's block list for this user and bring up the unblock
            // button.
            assertTrue(AppRun.idleUntil(() -> AppRun.backend().blocked(me).contains(b.jid)
                    && thread.findViewById(R.id.unblock_button).getVisibility() == View.VISIBLE, 10000));
        }
    }

    @Test
    public void theThreadTitleIsSavedAsTopic() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            // Compose reached by a share, so no inbox is open to title the conversation (its rows store their titles too)
            Activity compose = AppRun.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")
                    .setClassName(RuntimeEnvironment.getApplication(), ComposeActivity.class.getName()));
            AppRun.pickRecipient(compose, b.jid);
            compose.findViewById(R.id.sendButton).performClick();
            // nextStarted gives the thread intent that Compose starts after sending; it is not
            // launched yet.
            Intent intent = AppRun.nextStarted(compose, 10000);
            Conversation conversation = AppRun.api().getMessageService().getConversationsList(null).get(0);
            // Before the thread is shown, the only conversation has no topic; the title its action
            // bar then displays must become that topic.
            assertNull(conversation.getTopic());
            Activity thread = AppRun.launch(intent);
            String title = ((TextView) ((AppCompatActivity) thread).getSupportActionBar().getCustomView()
                    .findViewById(R.id.actionbar_title)).getText().toString();
            assertFalse(title.isEmpty());
            assertEquals(title, conversation.getTopic());
        }
    }

    /** Composes the first message to the peer from Home's New message; the intent of the thread the app then opens. */
    private static Intent open(Peer b, String first) throws Exception {
        // Every call registers a new user with a unique address, so tests do not share state on
        // the backend.
        AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
        Activity compose = AppRun.openCompose();
        AppRun.pickRecipient(compose, b.jid);
        ((EditText) compose.findViewById(R.id.messageInput)).setText(first);
        compose.findViewById(R.id.sendButton).performClick();
        Intent thread = AppRun.nextStarted(compose, 10000);
        // Returns only once the peer holds the first message, so callers can read its stanza.
        assertTrue(AppRun.idleUntil(() -> b.messageWith(first) != null, 5000));
        return thread;
    }

    /** Home's Messages page pulled down as a user does (the layout starts refreshing and tells its listener), until it is done. */
    private static void pullInboxToRefresh() {
        SwipeRefreshLayout swipe = AppRun.communicationsPage(0).findViewById(R.id.swipe_to_refresh);
        swipe.setRefreshing(true);
        // setRefreshing(true) does not call the listener, so the listener is fetched by reflection
        // and called, as a user's pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The app ending the refresh marks the inbox fetch as done.
        assertTrue(AppRun.idleUntil(() -> !swipe.isRefreshing(), 10000));
    }

    /** Whether the row at this adapter position shows the text. */
    private static boolean shows(Activity thread, int position, int text) {
        return row(thread, position) != null && AppRun.visibleTexts(row(thread, position)).contains(thread.getString(text));
    }

    /** The peer refuses the message; the user taps its "failed" label and gets the resend/delete bar. */
    private static void tapFailed(Activity thread, Peer b, String body) throws Exception {
        // The peer rejects this body, so the newest row should turn to Failed.
        b.refuse(body);
        String failed = thread.getString(R.string.label_message_status_failed);
        assertTrue(AppRun.idleUntil(() -> row(thread, 0) != null && AppRun.visibleTexts(row(thread, 0)).contains(failed), 5000));
        row(thread, 0).findViewById(R.id.message_status_textView).performClick();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.message_error_bottom_bar).getVisibility());
        View resend = thread.findViewById(R.id.resend_error_message_button);
        // The button must be shown and laid out with some height before callers click it.
        assertTrue(AppRun.idleUntil(() -> resend.isShown() && resend.getHeight() > 0, 2000));
    }

    private static String me() {
        return AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
    }

    /** The row at this adapter position (0 = newest), or null when none is laid out. */
    private static View row(Activity thread, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not currently laid
        // out.
        RecyclerView.ViewHolder holder = ((RecyclerView) thread.findViewById(R.id.conversation_messages_list))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static View typingRow(Activity thread) {
        View newest = row(thread, 0);
        // The typing bubble is looked for only inside the newest row.
        return newest == null ? null : newest.findViewById(R.id.typing_bubble);
    }
}
