package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.contacts.DeviceContacts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app user composes "hello" to other users (found by search, or a device contact picked from the names its typed part suggests; each picked recipient a chip in the address bar that its remove control takes off; the open attachment tray leaving the recipients in view), who get it over XMPP and reply into the thread; a send to several shows in the inbox behind Compose as their threads, no empty row of the send's own. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Test
    public void composeHelloAndSeeTheReply() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            Activity compose = AppRun.openCompose();
            AppRun.pickRecipient(compose, b.jid);
            ((EditText) compose.findViewById(R.id.messageInput)).setText("hello");
            compose.findViewById(R.id.sendButton).performClick();
            Intent thread = AppRun.nextStarted(compose, 10000);
            assertEquals(ConversationActivity.class.getName(), thread.getComponent().getClassName());
            Activity conversation = AppRun.launch(thread);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation).contains("hello"), 5000));
            assertTrue(AppRun.idleUntil(() -> b.messageWith("hello") != null, 5000));
            String threadId = b.messageWith("hello").replaceAll(".*<thread>(.*)</thread>.*", "$1");
            b.say(AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress(),
                    threadId, "hi A");
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(conversation).contains("hi A"), 5000));
        }
    }

    @Test
    public void composeToTwoUsersFoundBySearch() throws Exception {
        String emailB = "b" + System.nanoTime() + "@example.com";
        try (Peer b = new Peer(AppRun.backend(), emailB); Peer c = new Peer(AppRun.backend(), "c" + System.nanoTime() + "@example.com");
             Peer d = new Peer(AppRun.backend(), "d" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            Activity home = AppRun.tapMessagesMenu(R.id.fab_compose_message); // Compose opened from Home's Messages page
            Activity compose = AppRun.launch(AppRun.nextStarted(home, 5000));
            AppRun.pickRecipient(compose, emailB.toUpperCase());
            AppRun.pickRecipient(compose, c.jid);
            AppRun.pickRecipient(compose, d.jid);
            assertTrue(AppRun.idleUntil(() -> chips(compose).size() == 3, 5000)); // each recipient's chip shows with a size
            List<View> chips = chips(compose);
            for (View chip : chips) {
                assertTrue(chip.isShown() && chip.getWidth() > 0 && chip.getHeight() > 0);
            }
            chips.get(2).findViewById(R.id.clearContact).performClick(); // the user takes d off again
            assertTrue(AppRun.idleUntil(() -> chips(compose).size() == 2, 5000));
            compose.findViewById(R.id.attachmentsButton).performClick();
            assertTrue(AppRun.idleUntil(() -> AppRun.find(compose.getWindow().getDecorView(), GridView.class) != null, 5000));
            assertTrue(compose.findViewById(R.id.scrollView).getHeight() > 0); // the open tray leaves the recipient chips room
            ((EditText) compose.findViewById(R.id.messageInput)).setText("hello both");
            compose.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> b.messageWith("hello both") != null && c.messageWith("hello both") != null, 10000));
            assertNull(d.messageWith("hello both"));
            RecyclerView inbox = home.findViewById(R.id.list); // the inbox left open behind Compose: a row per thread, none empty
            assertTrue(AppRun.idleUntil(() -> inbox.getChildCount() == 2, 10000));
            for (int i = 0; i < inbox.getChildCount(); i++) {
                assertTrue(AppRun.visibleTexts(inbox.getChildAt(i)).contains("hello both"));
            }
        }
    }

    @Test
    public void typedNamePicksADeviceContact() {
        quinnAndAliceOnThePhone();
        AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
        Activity compose = AppRun.openCompose();
        pickSuggestion(compose, "Qu", "Quinn Quill\nMobile (202) 555-0177\n");
        assertTrue(AppRun.idleUntil(() -> chips(compose).size() == 1 && AppRun.visibleTexts(chips(compose).get(0)).contains("Quinn Quill"), 5000));
    }

    @Test
    public void textOfOneFullSmsCountsOneSegment() {
        AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
        Activity compose = AppRun.openCompose();
        ((EditText) compose.findViewById(R.id.searchContact)).setText("+12125550193");
        compose.findViewById(R.id.messageInput).requestFocus(); // on to the message: the typed number becomes the recipient
        ((EditText) compose.findViewById(R.id.messageInput)).setText("a".repeat(160));
        assertEquals("0/1", ((TextView) compose.findViewById(R.id.word_counter_textView)).getText().toString());
    }

    /** Two device contacts, Quinn Quill and Alice Able, whom the name part "Qu" tells apart. */
    static void quinnAndAliceOnThePhone() {
        DeviceContacts.install();
        DeviceContacts.add("Quinn Quill", "+12025550177", null);
        DeviceContacts.add("Alice Able", "+12025550178", null);
    }

    /**
     * Taps Compose's recipient field, types part of a contact's name and, once the suggestions below the field show
     * just the contact's row (the texts given), taps that row.
     */
    static void pickSuggestion(Activity compose, String typed, String row) {
        AutoCompleteTextView field = compose.findViewById(R.id.searchContact);
        android.widget.ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        field.performClick();
        assertTrue(AppRun.idleUntil(() -> field.isPopupShowing() && popup.getListView().getChildCount() > 1, 5000)); // all contacts
        field.setText(typed);
        assertTrue(AppRun.idleUntil(() -> field.isPopupShowing() && AppRun.visibleTexts(popup.getListView()).equals(row), 5000));
        ListView list = popup.getListView();
        View shown = list.getChildAt(0);
        assertTrue(shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
        list.performItemClick(shown, 0, list.getItemIdAtPosition(0));
    }

    /** The recipient chips in Compose's address bar, in the order they were added. */
    static List<View> chips(Activity compose) {
        List<View> chips = new ArrayList<>();
        ViewGroup rows = compose.findViewById(R.id.contactsHolder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                chips.add(row.getChildAt(j));
            }
        }
        return chips;
    }
}
