/*
 * Exercises the in-call screen reached by dialling the US test number from Home's dialer, with the
 * far end driven through FarEnd. Each test sets up a credited user through CallRun, launches the
 * in-call activity the dial starts, and waits for the calling service to report an active call.
 * Only then does it act on the call buttons, the emojitone list, or a 402 ending from the far end.
 * Assertions read both the views and CallingService state, so the screen and the engine must
 * agree.
 */
package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.multimedia.MultiMediaDiskCacheServiceImpl;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

/** The in-call screen of a call dialled from Home's dialer: no answer or decline on an outgoing call; mute, speaker, keypad, hang up; a call dialled from Home opened a second time connects; emojitones shown on a first call, hidden and shown again by their button, one played into the call; a 402 from the server. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    @Test
    public void muteSpeakerKeypadAndHangUp() {
        // Only userWithCredit is used, so Home has not been built before the dial;
        // callFromHomeOpenedAgainConnects covers the case where it has.
        CallRun.userWithCredit("incall1@example.com", 5);
        Activity inCall = CallRun.inCall(CallRun.dial());
        CallingService calling = AppRun.api().getCallingService();
        // The call timer becomes visible and isActiveCall holds once connected, and both are
        // required.
        assertTrue(AppRun.idleUntil(() -> inCall.findViewById(R.id.text_call_timer).getVisibility() == View.VISIBLE
                && calling.isActiveCall(), 10000));
        // An outgoing call must not show the incoming accept or decline buttons.
        assertFalse(inCall.findViewById(R.id.button_incoming_accept_call).isShown() || inCall.findViewById(R.id.button_incoming_decline_call).isShown());

        inCall.findViewById(R.id.button_mute).performClick();
        assertTrue(AppRun.idleUntil(calling::isMicMuted, 3000));
        inCall.findViewById(R.id.button_source).performClick();
        // The source button switches audio to the speaker, and this is checked through the service
        // rather than the view.
        assertTrue(AppRun.idleUntil(() -> calling.isAudioSourceEnabled(CallStackWrapper.AudioSource.SPEAKER), 3000));
        inCall.findViewById(R.id.button_dialpad).performClick();
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_keypad).getVisibility());
        View five = inCall.findViewById(R.id.five);
        // The keypad is visible right after the click, but its keys need a layout pass before a
        // click reliably lands.
        assertTrue(AppRun.idleUntil(() -> five.isShown() && five.getHeight() > 0, 3000));
        five.performClick();
        // One tap on five gives exactly "5"; a second tap would give "55".
        assertEquals("5", ((EditText) inCall.findViewById(R.id.incall_digits)).getText().toString());

        inCall.findViewById(R.id.button_end_call).performClick();
        // Hanging up must finish the activity and leave no call behind: getCallSize returns 0 and
        // no call is active.
        assertTrue(AppRun.idleUntil(() -> inCall.isFinishing() && calling.getCallSize() == 0 && !calling.isActiveCall(), 10000));
    }

    @Test
    public void callFromHomeOpenedAgainConnects() {
        // userWithCalling has already built Home once, so the dial's steps open it a second time.
        CallRun.userWithCalling("incallagain@example.com", 5); // Home opened, then again by the dialer's steps
        Activity inCall = CallRun.inCall(CallRun.dial());
        View dialing = inCall.findViewById(R.id.text_incoming_call); // "Calling…" until the far end answers
        assertTrue(AppRun.idleUntil(() -> !dialing.isShown() && AppRun.api().getCallingService().isActiveCall(), 10000));
    }

    @Test
    public void emojitonesListedOnFirstCall() {
        CallRun.userWithCredit("incallemoji@example.com", 5);
        Activity inCall = CallRun.inCall(CallRun.dial());
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getCallingService().isActiveCall(), 10000));
        // Storage permission is granted only now, once the call is active.
        shadowOf(inCall.getApplication()).grantPermissions(PermissionsUtil.SIMPLE_STORAGE);
        RecyclerView list = inCall.findViewById(R.id.emojtones_recyclerView);
        assertTrue(AppRun.idleUntil(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        // The emojitones button toggles the list: the first tap hides it and the second shows it
        // again.
        inCall.findViewById(R.id.button_emojitones).performClick();
        assertFalse(list.isShown());
        inCall.findViewById(R.id.button_emojitones).performClick();
        assertTrue(list.isShown());

        // Once their sounds have arrived, a tapped emojitone plays into the call.
        File sounds = ((MultiMediaDiskCacheServiceImpl) AppRun.api().getCaching()).getEmojitoneAudioCache();
        assertTrue(AppRun.idleUntil(() -> {
            File[] files = sounds.listFiles();
            // Exactly three cached sound files, each non-empty, must exist before a tap can play
            // one; a zero-length file keeps the poll waiting.
            return files != null && files.length == 3 && Arrays.stream(files).allMatch(f -> f.length() > 0);
        }, 10000));
        // Every media source is reported as 1000 ms long with no preparation delay, so the shadow
        // player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(0).findViewById(R.id.emojitones_item_linearLayout).performClick();
        // Playback is checked on the player of the engine's current call, so the sound must go
        // into the call.
        assertTrue(AppRun.idleUntil(() -> FarEnd.core().getCurrentCall().getPlayer().isPlaying(), 5000));
    }

    @Test
    public void paymentRequiredSendsUserToTopUp() {
        CallRun.userWithCredit("incall402@example.com", 0.01);
        Activity dialer = CallRun.dial(); // one minute at 1¢: the low-balance dialog offers the call
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // Pressing the dialog's call-anyway button is what starts the in-call screen here.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_make_the_damn_call).performClick();
        Activity inCall = CallRun.inCall(dialer);
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getCallingService().isActiveCall(), 10000));
        // The far end ends the active call with status 402, which must send the user to Home's
        // top-up tab and finish the in-call screen.
        FarEnd.end(402, "Payment Required");
        Intent next = CallRun.nextStarted(10000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // With -1 as the default, a missing extra fails the comparison instead of matching by
        // chance.
        assertEquals(HomeActivity.TAB_TOP_UP, next.getIntExtra(HomeActivity.GARTABEX_INT_NAVIGATE, -1));
        assertTrue(inCall.isFinishing());
    }
}
