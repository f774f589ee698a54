package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.gartabex.android.AppRun;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.android.services.PushVoiceNotesService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A voicemail push posts a notification whose Play action plays the server's audio and marks the call read. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @Test
    public void voicemailPlayedFromNotificationAndMarkedRead() {
        Application app = RuntimeEnvironment.getApplication();
        CallRun.userWithCalling("voicemail1@example.com", 0).pause().stop();
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        String url = AppRun.backend().addMedia(new byte[] {1, 2, 3, 4}, "audio/mp4");
        String callId = AppRun.backend().recordCall("+14155550158@sms.gartabex.com", me, 0, true, url);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

        Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("calls@fcm")
                .addData("pt", "102").addData("fn", "+14155550158").addData("body", "Voicemail").addData("mc", url)
                .addData("cid", callId).build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] voicemail = new Notification[1];
        assertTrue(AppRun.idleUntil(() -> {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getNotification().actions != null && n.getNotification().actions.length > 0) {
                    voicemail[0] = n.getNotification();
                }
            }
            return voicemail[0] != null;
        }, 10000));

        assertNotEquals(Boolean.TRUE, AppRun.backend().callParty(callId, me).get("read"));
        Intent play = shadowOf(voicemail[0].actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(PushVoiceNotesService.class, play).create().handleIntent();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertTrue(AppRun.idleUntil(() -> Boolean.TRUE.equals(AppRun.backend().callParty(callId, me).get("read")), 5000));
    }
}
