/*
 * Turns on the system property named as the remote smart-reply switch, has the peer say "hello",
 * opens that thread from the inbox and checks the suggestion row under it. The before and after
 * hooks bracket every test with the switch set. threadWithHello is the shared setup that both
 * tests run after logging in: one test taps a suggestion and expects it to be sent, the other
 * first switches suggestions off in settings and expects none.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.settings.SettingsRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A received message brings suggested replies under the thread; tapping one sends it. */
@RunWith(RobolectricTestRunner.class)
public class SmartReplyTest {
    private static final String REMOTE_SWITCH = "gartabex.remoteconfig.smart_reply_enabled";

    @Before
    public void remoteConfigEnablesSmartReplies() {
        System.setProperty(REMOTE_SWITCH, "true");
    }

    @After
    public void remoteConfigDefault() {
        // Cleared afterwards so the property does not leak into later tests running in the same
        // JVM.
        System.clearProperty(REMOTE_SWITCH);
    }

    /** Lets the peer say "hello" and opens that thread from its inbox row once it shows the message. */
    private static Activity threadWithHello(Peer b) throws Exception {
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        b.say(me, "t" + System.nanoTime(), "hello");
        // The conversation must reach the message service before its inbox row can be opened by
        // its text.
        assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
        Activity thread = AppRun.openThread("hello");
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("hello"), 5000));
        return thread;
    }

    @Test
    public void tappedSuggestionIsSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "sr-b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("sr-a" + System.nanoTime() + "@example.com", "secret123");
            Activity thread = threadWithHello(b);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("Hey, how are you?"), 5000));

            RecyclerView suggestions = thread.findViewById(R.id.smart_reply_container_recycler);
            // Walks only the suggestion views currently laid out and clicks the one reading Hi!;
            // if none does, nothing is clicked and the wait below fails.
            for (int i = 0; i < suggestions.getChildCount(); i++) {
                TextView text = suggestions.getChildAt(i).findViewById(R.id.smart_reply_text);
                // contentEquals compares against the view's CharSequence text without converting
                // it.
                if ("Hi!".contentEquals(text.getText())) {
                    suggestions.getChildAt(i).performClick();
                }
            }
            assertTrue(AppRun.idleUntil(() -> b.messageWith("Hi!") != null, 5000));
            // the user's own message is now the newest: no suggestions for it
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("Hi!")
                    && !AppRun.visibleTexts(thread).contains("Hey, how are you?"), 5000));
        }
    }

    @Test
    public void noSuggestionsWhenTheUserTurnedThemOff() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "sr-off-b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("sr-off-a" + System.nanoTime() + "@example.com", "secret123");
            // More > Settings > Messaging & calling
            Activity settings = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.message_calling_settings));
            // Tapping the smart reply row of the settings screen switches suggestions off, even
            // though the remote switch is on from the before hook.
            settings.findViewById(R.id.settings_smart_reply_linearLayout).performClick();
            Activity thread = threadWithHello(b);
            // The condition never holds, so this only lets the app run for the full 500 ms before
            // checking that no suggestion appeared.
            AppRun.idleUntil(() -> false, 500);
            assertFalse(AppRun.visibleTexts(thread).contains("Hey, how are you?"));
        }
    }
}
