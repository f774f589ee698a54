/*
 * Logs in a fixed address, optionally with the ad-free entitlement, and creates an SMS
 * conversation for a fixed number. It opens that conversation from the inbox, presses back and
 * inspects the screen that back starts. A free user must get the interstitial activity, whose root
 * view ends with a MoPubView; an ad-free user must go straight to Home.
 */
package com.gartabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InterstitialAdActivity;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving a conversation opened from the inbox shows the interstitial to a free user, never to an ad-free one. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static Intent leaveConversationFromInbox(String email, boolean adFree) {
        AppRun.registerAndLogIn(email, "Secret123");
        if (adFree) {
            AppRun.grantEntitlement(email, "AD_FREE");
            AppRun.api().getUserService().fetchUserSync("ads-test");
        }
        // The conversation is created for the number's SMS JID before the thread is opened, so the
        // inbox has a row named by the number.
        AppRun.api().getMessageService().getConversation(
                AppRun.api().getContactsService().getContactMethodByJid("+12125550199@sms.gartabex.com"));
        Activity conversation = AppRun.openThread("+12125550199");
        conversation.onBackPressed();
        return AppRun.nextStarted(conversation, 5000); // the screen on top, above any parent stack
    }

    @Test
    public void freeUserGetsInterstitial() {
        Intent next = leaveConversationFromInbox("ads-free@example.com", false);
        assertEquals(InterstitialAdActivity.class.getName(), next.getComponent().getClassName());
        Activity ad = AppRun.launch(next);
        ViewGroup root = ad.findViewById(R.id.root_view);
        // The ad view must be the last child of root_view, so it follows all of the layout's own
        // views.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof MoPubView);
    }

    @Test
    public void adFreeUserGoesHome() {
        Intent next = leaveConversationFromInbox("ads-none@example.com", true);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
