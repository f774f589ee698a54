/*
 * Feeds the voice-chat service an intent carrying a message text and a recipient number, as a
 * voice action would. With a logged-in, connected user, the stub backend must record the text sent
 * to the number's SMS JID and a toast must confirm it. With no login, a toast must ask the user to
 * log in.
 */
package com.gartabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.services.AudioVoiceChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The voice action "send a text to a number" reaches the number through the app's message path. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActionTest {
    private static void say(String text, String number) {
        Intent voice = new Intent(RuntimeEnvironment.getApplication(), AudioVoiceChatService.class)
                .putExtra("android.intent.extra.TEXT", text)
                .putExtra("com.google.android.voicesearch.extra.RECIPIENT_CONTACT_CHAT_ID", number);
        // After create, the intent is delivered with no flags and start id 1.
        Robolectric.buildIntentService(AudioVoiceChatService.class, voice).create().startCommand(0, 1);
    }

    @Test
    public void voiceActionTextsTheNumber() {
        AppRun.registerAndLogIn("voice-a" + System.nanoTime() + "@example.com", "secret123");
        // Waits up to 10 s for the message service to connect, so the voice action is handled with
        // a session to send on.
        assertTrue(AppRun.idleUntil(AppRun.api().getMessageService()::isConnected, 10000));
        say("running late", "+12125550142");
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().sentBodies(me, "+12125550142@sms.gartabex.com")
                .contains("running late"), 10000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice_chat_service_message_sent_text),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() {
        // This test calls AppRun.backend() but registers and logs in no account before the voice
        // action.
        AppRun.backend();
        say("running late", "+12125550142");
        // Polls for up to 5 s because the toast appears only once the service has handled the
        // intent.
        assertTrue(AppRun.idleUntil(() -> RuntimeEnvironment.getApplication().getString(
                R.string.voice_chat_service_login_required_text).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
