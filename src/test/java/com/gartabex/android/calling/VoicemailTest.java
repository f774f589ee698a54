/*
 * Each test signs up a calling user, stores a small audio blob on the backend with addMedia and
 * records a voicemail call that points at its URL. That call then reaches the app either as a push
 * or as a row on Home's calls page. voicemailPush feeds a push message to the messaging service,
 * waits for a notification that has actions, and returns the intent saved in its first action.
 * play hands that intent to PushVoiceNotesService, while rows and playFirstRow read and tap the
 * calls list. ShadowMediaPlayer's create listener and media info provider are static, so each test
 * sets them before the app builds any player. The tests then check that a collected player reached
 * STARTED and that the backend's read flag became true.
 */
package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.adapter.CallLogListAdapter;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.services.PushVoiceNotesService;
import com.gartabex.data.CallLog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A voicemail push posts a notification whose Play action plays the server's audio and marks the call read; a voicemail's row on the calls page plays it too. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @Test
    public void voicemailPlayedFromNotificationAndMarkedRead() {
        CallRun.userWithCalling("voicemail1@example.com", 0).pause().stop();
        // The persona's JID address is the callee in recordCall and the party whose read flag
        // callParty reports.
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        // The returned call id is both the push's cid and the key for the later read checks.
        String callId = AppRun.backend().recordCall("+14155550158@sms.gartabex.com", me, 0, true, url);
        // A copy-on-write list lets the assertion's stream iterate even if the listener adds a
        // player during it.
        java.util.List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>(); // the app may make others meanwhile
        // The listener must be in place before play runs, because the service builds its player
        // inside that call.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));

        // assertNotEquals also passes when the flag is absent (null), so an unset flag counts as
        // unread.
        assertNotEquals(Boolean.TRUE, AppRun.backend().callParty(callId, me).get("read"));
        play(voicemailPush("+14155550158", url, callId));
        // anyMatch is used because other players the app made may still be idle; one STARTED
        // player is enough.
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        // The backend is asked again on each poll until the flag turns true or the 5000 limit
        // passes.
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));
    }

    @Test
    public void voicemailReadWhileListedShowsOnce() {
        CallRun.userWithCalling("voicemail2@example.com", 0);
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        // The calls tab is already showing when the calls arrive, so the test sees how the live
        // list reacts to them.
        HomeActivity home = (HomeActivity) AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.GARTABEX_INT_NAVIGATE, HomeActivity.TAB_CALLS));
        String first = AppRun.backend().recordCall("+14155550159@sms.gartabex.com", me, 0, true, url);
        // The push is sent before the row appears; the Play intent it returns is used only after
        // the row is confirmed.
        Intent play = voicemailPush("+14155550159", url, first);
        assertTrue(AppRun.idleUntil(() -> rows(home, first).size() == 1, 10000));
        play(play);
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(first, me).get("read")), 5000));

        // A second voicemail comes in while the calls tab shows the first, now read.
        String second = AppRun.backend().recordCall("+14155550160@sms.gartabex.com", me, 0, true, url);
        // Only the push's effect on the list matters here, so the returned Play intent is dropped.
        voicemailPush("+14155550160", url, second);
        // This waits for both changes together: the second call's row is present and the first
        // call's row now reports isRead.
        assertTrue(AppRun.idleUntil(() -> rows(home, second).size() == 1 && rows(home, first).stream().anyMatch(CallLog::isRead), 10000));
        // Had the refresh added the read copy of the first call next to the old one, rows would
        // return 2 here, not 1.
        assertEquals(1, rows(home, first).size());
    }

    @Test
    public void voicemailPlayedFromItsRow() {
        CallRun.userWithCalling("voicemail3@example.com", 0);
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        AppRun.backend().recordCall("+14155550161@sms.gartabex.com", me, 0, true, url);
        assertTrue(playFirstRow().stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void voicemailThatCannotPlayTellsTheUser() {
        CallRun.userWithCalling("voicemail5@example.com", 0);
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String callId = AppRun.backend().recordCall("+14155550164@sms.gartabex.com", me, 0, true, AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4"));
        // The player fails on this file while playing it.
        playFirstRow().stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_voicemail_generic), ShadowToast.getTextOfLatestToast());
        // The read flag still reaches the backend even though playback failed.
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));
        // The condition is always false, so this idles the full 500 and its result is ignored.
        AppRun.idleUntil(() -> false, 500); // the list the app then refreshes
    }

    /** On Home's calls page the user taps Play on the first row once it has the audio; returns the players the app made. */
    private static java.util.List<ShadowMediaPlayer> playFirstRow() {
        // Every data source gets a 1000 ms duration and no preparation delay, so the player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        java.util.List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Setting the static listener again replaces any earlier one, so only players created from
        // here on are collected.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));

        HomeActivity home = (HomeActivity) AppRun.communicationsPage(1);
        // A one-element array lets the lambda below store the row it re-reads on each poll, since
        // the list may rebind its children.
        View[] row = {CallHistoryTest.firstRow(home)};
        // The row's spinner gives way to its play button once the row has the audio, and its bar is enabled once ready.
        assertTrue(AppRun.idleUntil(() -> !(row[0] = CallHistoryTest.callList(home).getChildAt(0)).findViewById(R.id.audio_progressBar).isShown()
                && row[0].findViewById(R.id.audio_media_player_imageView).isShown() && row[0].findViewById(R.id.voicemail_play_mediaSeekbar).isEnabled(), 10000));
        // The click goes to the row found by the last poll, not the one read before waiting.
        row[0].findViewById(R.id.audio_media_player_imageView).performClick();
        // The list may still grow after return if the app creates more players later.
        return players;
    }

    @Test
    public void secondVoicemailCallsBackItsOwnCaller() throws Exception {
        CallRun.userWithCalling("voicemail4@example.com", 5).pause().stop();
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        // Both pushes below rely on this provider being set before the app prepares any player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        voicemailPush("+14155550162", url, AppRun.backend().recordCall("+14155550162@sms.gartabex.com", me, 0, true, url));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both voicemails post under the same tag (null) and id, so the second push replaces this
        // notification object.
        Notification first = shadowOf(nm).getNotification(null, NotificationHandler.VOICE_MAIL);
        voicemailPush("+14155550163", url, AppRun.backend().recordCall("+14155550163@sms.gartabex.com", me, 0, true, url));
        // The notifications are compared by reference: the wait ends once the manager holds a
        // different Notification object for that id.
        assertTrue(AppRun.idleUntil(() -> shadowOf(nm).getNotification(null, NotificationHandler.VOICE_MAIL) != first, 10000));

        // The user taps Call back on the second voicemail's notification.
        IncomingCallTest.action(shadowOf(nm).getNotification(null, NotificationHandler.VOICE_MAIL), R.string.call_notification).actionIntent.send();
        Intent dialer = CallRun.nextStarted(5000);
        // contains tolerates formatting around the number, so an extra such as "+14155550163"
        // still matches "4155550163".
        assertTrue(dialer.getStringExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL").contains("4155550163"));
    }

    /** The rows the calls tab shows now for the call (its list view may be rebuilt). */
    private static java.util.List<CallLog> rows(HomeActivity home, String callId) {
        RecyclerView list = CallHistoryTest.callList(home);
        java.util.List<CallLog> out = new java.util.ArrayList<>();
        // A null list or adapter, which can occur while the tab rebuilds, yields an empty result
        // rather than an error.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            CallLog row = (CallLog) ((CallLogListAdapter) list.getAdapter()).getItem(i);
            // Null rows are skipped; several rows with the same id are all returned, which lets
            // callers count duplicates.
            if (row != null && callId.equals(row.getId())) {
                out.add(row);
            }
        }
        return out;
    }

    /** The voicemail push arrives; returns what the Play action of the notification it posts starts. */
    private static Intent voicemailPush(String from, String url, String callId) {
        // A new service instance is built for each push; fn, mc and cid carry the from, url and
        // callId arguments.
        Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("calls@fcm")
                .addData("pt", "102").addData("fn", from).addData("body", "Voicemail").addData("mc", url)
                .addData("cid", callId).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] voicemail = new Notification[1];
        assertTrue(AppRun.idleUntil(() -> {
            // The loop does not stop at the first match, so with several actioned notifications
            // the last one listed is kept.
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getNotification().actions != null && n.getNotification().actions.length > 0) {
                    voicemail[0] = n.getNotification();
                }
            }
            return voicemail[0] != null;
        }, 10000));
        // getSavedIntent reads the intent the PendingIntent wraps without sending it.
        return shadowOf(voicemail[0].actions[0].actionIntent).getSavedIntent();
    }

    /** The user taps Play: the system runs the service the action names. */
    private static void play(Intent play) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // handleIntent runs the service's work on the test thread, so playback has begun by the
        // time play returns.
        Robolectric.buildIntentService(PushVoiceNotesService.class, play).create().handleIntent();
    }
}
