/*
 * Checks two unusual message kinds as they reach their threads. The first is a chat stanza with a
 * game element, which is shown as the unsupported-media text. The second is three campaign pushes
 * fed straight to the messaging service for an address on the SMS domain. shownWhole then checks
 * that the last two campaign texts are fully on screen while the invite banner takes up space.
 */
package com.gartabex.android.messaging;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.services.GartabexFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game invitation over XMPP and a campaign message by push are shown in their threads as the adapter renders them. */
@RunWith(RobolectricTestRunner.class)
public class SpecialMessagesTest {
    private static final String SHOP = "+12125550177@sms.gartabex.com";

    @Test
    public void gameAndCampaignMessagesShowInTheThread() throws Exception {
        try (Peer b = new Peer(AppRun.backend(), "gm-b" + System.nanoTime() + "@example.com")) {
            AppRun.registerAndLogIn("gm-a" + System.nanoTime() + "@example.com", "secret123");
            String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
            // The game element comes with empty image and key attributes, and the thread is
            // expected to show the unsupported-media string for it.
            b.send("<message to=\"" + me + "\" type=\"chat\" id=\"g1\"><thread>t" + System.nanoTime() + "</thread><body>chess-invite</body>"
                    + "<game xmlns=\"textplus:game\" action=\"invite\" gameID=\"chess\" sessionID=\"s1\" imageURL=\"\" encryptionKey=\"\"/></message>");
            assertTrue(AppRun.idleUntil(() -> !AppRun.api().getMessageService().getConversationsList(null).isEmpty(), 10000));
            Activity game = AppRun.openThread(b.name);
            String unsupported = game.getString(R.string.unsupported_media_type_string);
            assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(game).contains(unsupported), 5000));

            // the shop's thread is open (from its inbox row) when its campaign message arrives by push
            AppRun.api().getMessageService().getConversation(AppRun.api().getContactsService().getContactMethodByJid(SHOP));
            // Opens the thread by the part of SHOP before '@'; for name@host that is name.
            Activity thread = AppRun.openThread(SHOP.substring(0, SHOP.indexOf('@')));
            for (String sale : new String[]{"Big sale", "Last day", "Final hours"}) {
                // Each push builds a fresh service and calls onMessageReceived directly; mid and
                // cid differ per message while campaignId stays the same, and textMessage carries
                // the text then awaited.
                Robolectric.setupService(GartabexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("gcm.example")
                        .addData("pt", "500").addData("fj", SHOP).addData("tj", me).addData("mid", "camp-" + sale).addData("cid", "camp-c-" + sale)
                        .addData("body", "{\"senderId\":\"shop\",\"recipientId\":\"" + me + "\",\"campaignId\":\"sale-1\",\"textMessage\":\"" + sale + "\"}")
                        .build());
                // Waiting here before the next push keeps the three messages arriving in order.
                assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(thread).contains(sale), 5000));
            }
            // the shop is no user of the app: its thread has the invite bar, under which the latest messages still show
            assertTrue(thread.findViewById(R.id.invite_banner_linearLayout).isShown());
            RecyclerView list = thread.findViewById(R.id.conversation_messages_list);
            // Only the two newest must be whole; the oldest may sit under the banner.
            assertTrue(AppRun.idleUntil(() -> shownWhole(list, "Last day") && shownWhole(list, "Final hours"), 5000));
        }
    }

    /** Whether a message of the list shows the text on screen, whole. */
    private static boolean shownWhole(RecyclerView list, String text) {
        // Scans only laid-out rows; rows without a msg_textView are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView words = list.getChildAt(i).findViewById(R.id.msg_textView);
            Rect shown = new Rect();
            if (words != null && words.isShown() && text.equals(words.getText().toString())
                    && words.getGlobalVisibleRect(shown) && shown.height() == words.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
