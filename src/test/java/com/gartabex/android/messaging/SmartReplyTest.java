package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: a received message brings suggested replies under the thread; tapping one sends it. */
@RunWith(RobolectricTestRunner.class)
public class SmartReplyTest {
    @Test
    public void tappedSuggestionIsSent() throws Exception {
        System.setProperty("gartabex.remoteconfig.smart_reply_enabled", "true");
        try (Peer b = new Peer(AppRun.backend(), "sr-b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("sr-a" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            b.say(me, "t" + System.nanoTime(), "hello");
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
            Activity thread = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                    .putExtra(ConversationActivity.BUNDLE_CONVERSATION_ID,
                            AppRun.api().getMessageService().getConversationsList(null).get(0).getId()));
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("Hey, how are you?"), 5000));

            RecyclerView suggestions = thread.findViewById(R.id.smart_reply_container_recycler);
            for (int i = 0; i < suggestions.getChildCount(); i++) {
                TextView text = suggestions.getChildAt(i).findViewById(R.id.smart_reply_text);
                if ("Hi!".contentEquals(text.getText())) {
                    suggestions.getChildAt(i).performClick();
                }
            }
            assertTrue(AppRun.idleUntil(() -> b.messageWith("Hi!") != null, 5000));
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("Hi!"), 5000));
        }
    }
}
