package com.gartabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.services.GartabexIndexService;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A message the user sends is indexed, and the system's request to rebuild the index indexes it again. */
@RunWith(RobolectricTestRunner.class)
public class IndexingTest {
    @SuppressWarnings("unchecked")
    private static Indexable indexed(String url) {
        try {
            // Reads FirebaseAppIndex's private "index" map, URL to Indexable, by reflection; any
            // reflective failure is rethrown as an IllegalStateException.
            Field index = FirebaseAppIndex.class.getDeclaredField("index"); // the stand-in's on-device index
            index.setAccessible(true);
            // The map is read while holding the FirebaseAppIndex instance's lock.
            synchronized (FirebaseAppIndex.getInstance()) {
                return ((Map<String, Indexable>) index.get(FirebaseAppIndex.getInstance())).get(url);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sentMessageIsIndexedAndReindexedOnRequest() throws Exception {
        String name = "index-b" + System.nanoTime();
        String friend = AppRun.backend().addUser(name + "@example.com", "secret123");
        AppRun.registerAndLogIn("index-a" + System.nanoTime() + "@example.com", "secret123");
        ContactMethod toB = AppRun.api().getContactsService().getAndAddContactMethod(null, friend,
                ContactMethod.ContactMethodType.JID, null, null);
        // The conversation is keyed by both JID contact methods, the friend's and the logged-in
        // persona's.
        Conversation c = AppRun.api().getMessageService().getConversation(Arrays.asList(toB,
                AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod()));
        Activity thread = AppRun.openThread(name); // the conversation's inbox row
        ((EditText) thread.findViewById(R.id.messageInput)).setText("see you at noon");
        thread.findViewById(R.id.sendButton).performClick();
        // A one-element array lets the polling lambda hand the fetched list out; the first message
        // must reach status 1 before its id is used.
        List<Message>[] saved = new List[1];
        assertTrue(AppRun.idleUntil(() -> (saved[0] = AppRun.api().getDatabaseWrapper().getMessages(c.getId(),
                AppRun.api().getUserService().getLoggedInUser(), AppRun.api().getContactsService(), true)) != null
                && saved[0].get(0).getMessageStatus() == 1, 10000)); // sent: no later save re-indexes it
        String url = "np://message/" + saved[0].get(0).getId();
        assertTrue(AppRun.idleUntil(() -> indexed(url) != null, 5000));

        // Emptying the index first means the next lookup passes only if the service indexes the
        // message again.
        FirebaseAppIndex.getInstance().removeAll();
        Intent update = new Intent("com.google.firebase.appindexing.UPDATE_INDEX");
        // After create, the update intent is delivered with no flags and start id 1.
        Robolectric.buildIntentService(GartabexIndexService.class, update).create().startCommand(0, 1);
        assertTrue(AppRun.idleUntil(() -> indexed(url) != null, 5000));
        assertEquals("see you at noon", indexed(url).getProperties().getString("name"));
    }
}
