package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.FindUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Text shared from another app lands in Compose's input and is sent to the user then picked there. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void sharedTextIsSent() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("a" + System.nanoTime() + "@example.com", "secret123");
            // The share as the system hands it over once the user picks the app's Compose in the chooser.
            Activity compose = AppRun.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "shared words")
                    .setClassName(RuntimeEnvironment.getApplication(), ComposeActivity.class.getName()));
            assertTrue(((EditText) compose.findViewById(R.id.messageInput)).getText().toString().equals("shared words"));
            pickRecipient(compose, b.jid);
            compose.findViewById(R.id.sendButton).performClick();
            assertTrue(AppRun.idleUntil(() -> b.messageWith("shared words") != null, 10000));
        }
    }

    /** Types the recipient, taps the search key and takes the user the search screen finds. */
    private static void pickRecipient(Activity compose, String text) {
        TextView field = compose.findViewById(R.id.searchContact);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent pick = AppRun.nextStarted(compose, 5000);
        ActivityController<FindUserActivity> find = Robolectric.buildActivity(FindUserActivity.class, pick);
        shadowOf(find.get()).setCallingActivity(compose.getComponentName());
        find.setup().get().findViewById(R.id.search_button).performClick();
        assertTrue(AppRun.idleUntil(find.get()::isFinishing, 10000));
        shadowOf(compose).receiveResult(pick, shadowOf(find.get()).getResultCode(), shadowOf(find.get()).getResultIntent());
        find.pause().stop().destroy();
    }
}
