/*
 * Feeds one push of each non-text type to the FCM service and checks the text of the notification
 * each one posts. The posted helper waits for a notification and reads it. It then cancels all
 * notifications, so that the next push's notification is the only one it sees. The earning push is
 * sent twice to check the running total.
 */
package com.gartabex.android.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The earning (200), group join (300), game (400-499) and campaign (500-599) pushes end in the notification the code builds. */
@RunWith(RobolectricTestRunner.class)
public class OtherPushTypesTest {
    private static final String SENDER = "+12125550166@sms.gartabex.com";

    /** Title and text of the notification the push posted (then cleared for the next push). */
    private static String posted() {
        String[] text = new String[1];
        AppRun.idleUntil(() -> {
            for (Notification n : shadowOf(PushTest.notifications()).getAllNotifications()) {
                // With several notifications posted, the last one in the list wins. If none
                // appears within 5000 ms, the result is null.
                text[0] = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            return text[0] != null;
        }, 5000);
        PushTest.notifications().cancelAll();
        return text[0];
    }

    @Test
    public void eachPushTypePostsItsNotification() {
        AppRun.registerAndLogIn("push-types@example.com", "Secret123");
        String me = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        PushTest.push("pt", "200", "amt", "1.2");
        posted();
        PushTest.push("pt", "200", "amt", "0.35"); // shows the running total: 1.2 + 0.35 = 1.5499999999999998
        // The expected text is formatted with 1.55, not the raw double sum. The check passes only
        // if the app's formatting renders that sum the same way.
        String earned = RuntimeEnvironment.getApplication().getString(R.string.earnings_information_text, "$", 1.55);
        assertTrue(earned, posted().endsWith("| " + earned));
        PushTest.push("pt", "300", "body", "Ann joined the group", "cid", "grp-1");
        assertTrue(posted().endsWith("| Ann joined the group"));
        PushTest.push("pt", "400", "fj", SENDER, "tj", me, "mid", "g-1", "cid", "game-c1", "gid", "chess", "sid", "s-1", "body", "+1 212-555-0166: your move");
        assertTrue(posted().endsWith("your move"));
        // The campaign body is JSON. The assertion expects the pushMessage text, which the
        // textMessage "Big sale" would not end with.
        PushTest.push("pt", "500", "fj", SENDER, "tj", me, "mid", "c-1", "cid", "camp-c1", "body",
                "{\"senderId\":\"shop\",\"recipientId\":\"" + me + "\",\"campaignId\":\"sale-1\",\"textMessage\":\"Big sale\",\"pushMessage\":{\"google\":\"Big sale today\"}}");
        assertTrue(posted().endsWith("Big sale today"));
    }
}
