package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.adapter.CallLogListAdapter;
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

/** J30: a voicemail push posts a notification whose Play action plays the server's audio and marks the call read. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @Test
    public void voicemailPlayedFromNotificationAndMarkedRead() {
        CallRun.userWithCalling("voicemail1@example.com", 0).pause().stop();
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        String callId = AppRun.backend().recordCall("+14155550158@sms.gartabex.com", me, 0, true, url);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

        assertNotEquals(Boolean.TRUE, AppRun.backend().callParty(callId, me).get("read"));
        playFromNotification("+14155550158", url, callId);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));
    }

    @Test
    public void voicemailReadWhileListedShowsOnce() {
        CallRun.userWithCalling("voicemail2@example.com", 0);
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        String callId = AppRun.backend().recordCall("+14155550159@sms.gartabex.com", me, 0, true, url);
        HomeActivity home = (HomeActivity) AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.GARTABEX_INT_NAVIGATE, HomeActivity.TAB_CALLS));
        assertTrue(AppRun.idleUntil(() -> rows(home) != null, 10000));
        CallHistoryTest.pullToRefresh((SwipeRefreshLayout) CallHistoryTest.callList(home).getParent());
        assertTrue(AppRun.idleUntil(() -> rows(home) != null && rows(home).getItemCount() == 1, 15000));

        playFromNotification("+14155550159", url, callId);
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));
        CallHistoryTest.pullToRefresh((SwipeRefreshLayout) CallHistoryTest.callList(home).getParent());
        assertTrue(AppRun.idleUntil(() -> rows(home) != null && rows(home).getItemCount() > 0
                && ((CallLog) rows(home).getItem(rows(home).getItemCount() - 1)).isRead(), 10000));
        assertEquals(1, rows(home).getItemCount());
    }

    /** The rows the calls tab shows now (its list view may be rebuilt). */
    private static CallLogListAdapter rows(HomeActivity home) {
        RecyclerView list = CallHistoryTest.callList(home);
        return list == null ? null : (CallLogListAdapter) list.getAdapter();
    }

    /** The voicemail push arrives; the user taps Play on the notification it posts. */
    private static void playFromNotification(String from, String url, String callId) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("calls@fcm")
                .addData("pt", "102").addData("fn", from).addData("body", "Voicemail").addData("mc", url)
                .addData("cid", callId).build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] voicemail = new Notification[1];
        assertTrue(AppRun.idleUntil(() -> {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getNotification().actions != null && n.getNotification().actions.length > 0) {
                    voicemail[0] = n.getNotification();
                }
            }
            return voicemail[0] != null;
        }, 10000));
        Intent play = shadowOf(voicemail[0].actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(PushVoiceNotesService.class, play).create().handleIntent();
    }
}
