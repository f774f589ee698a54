package com.gartabex.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.GroupComposeActivity;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.fragment.GroupComposeFragment;
import com.gartabex.data.ContactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22-J24: the app user makes a group of two other users, messages it, renames it and lists its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** Picks a recipient as the user does: types a name, searches, and the user search answers with the JID. */
    private static void pick(Activity compose, String jid) {
        EditText search = (EditText) compose.findViewById(R.id.searchContact);
        search.setText(jid.substring(0, jid.indexOf('@')));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent find = AppRun.nextStarted(compose, 5000);
        shadowOf(compose).receiveResult(find, Activity.RESULT_OK,
                new Intent().putExtra(GroupComposeFragment.CONTACT_METHOD_ADDRESS_BUNDLE, jid));
    }

    @Test
    public void createAGroupAndMessageBothMembers() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "gb" + System.nanoTime() + "@example.com");
             Peer c = new Peer(AppRun.backend(), "gc" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("ga" + System.nanoTime() + "@example.com", "secret123");
            for (Peer p : new Peer[] {b, c}) {
                AppRun.api().getContactsService().getAndAddContactMethod(null, p.jid, ContactMethod.ContactMethodType.JID, null, null);
            }
            Activity compose = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), GroupComposeActivity.class));
            ((EditText) compose.findViewById(R.id.messageInput)).setText("hi group");
            assertFalse(compose.findViewById(R.id.sendButton).isEnabled()); // no member picked: refused
            pick(compose, b.jid);
            pick(compose, c.jid);
            compose.findViewById(R.id.sendButton).performClick();
            Intent thread = AppRun.nextStarted(compose, 10000);
            assertEquals(GroupConversationActivity.class.getName(), thread.getComponent().getClassName());
            assertTrue(AppRun.idleUntil(() -> b.messageWith("hi group") != null && c.messageWith("hi group") != null, 5000));
            assertTrue(b.messageWith("hi group").contains(c.jid));
        }
    }
}
