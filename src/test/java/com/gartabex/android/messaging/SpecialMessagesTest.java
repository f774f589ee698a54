package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.gartabex.data.Conversation;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game invitation over XMPP and a campaign message by push are shown in their threads as the adapter renders them. */
@RunWith(RobolectricTestRunner.class)
public class SpecialMessagesTest {
    private static final String SHOP = "+12125550177@sms.gartabex.com";

    private static Activity open(Conversation conversation) {
        return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra(ConversationActivity.BUNDLE_CONVERSATION_ID, conversation.getId()));
    }

    @Test
    public void gameAndCampaignMessagesShowInTheThread() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "gm-b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("gm-a" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            b.send("<message to=\"" + me + "\" type=\"chat\" id=\"g1\"><thread>t" + System.nanoTime() + "</thread><body>chess-invite</body>"
                    + "<game xmlns=\"textplus:game\" action=\"invite\" gameID=\"chess\" sessionID=\"s1\" imageURL=\"\" encryptionKey=\"\"/></message>");
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
            Activity game = open(AppRun.api().getMessageService().getConversationsList(null).get(0));
            String unsupported = game.getString(R.string.unsupported_media_type_string);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(game).contains(unsupported), 5000));

            // the shop's thread is open when its campaign message arrives by push
            Activity thread = open(AppRun.api().getMessageService().getConversation(AppRun.api().getContactsService().getContactMethodByJid(SHOP)));
            Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("gcm.example")
                    .addData("pt", "500").addData("fj", SHOP).addData("tj", me).addData("mid", "camp-m1").addData("cid", "camp-c1")
                    .addData("body", "{\"senderId\":\"shop\",\"recipientId\":\"" + me + "\",\"campaignId\":\"sale-1\",\"textMessage\":\"Big sale\"}")
                    .build());
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains("Big sale"), 5000));
        }
    }
}
