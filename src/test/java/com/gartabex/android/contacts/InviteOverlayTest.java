/*
 * Checks the invite flow that follows registration, under Robolectric. With a system property set
 * to "true", Home launched with the ask-for-invite extra starts the invite overlay, and the
 * overlay's next button starts the invite screen marked as a post-registration invitation. Started
 * intents are captured rather than run, so each screen is launched explicitly before it is
 * inspected.
 */
package com.gartabex.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;


import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InviteFriendsActivity;
import com.gartabex.android.activity.InviteOverlayActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After registration Home offers the invite overlay, whose next button opens the invite screen. */
@RunWith(RobolectricTestRunner.class)
public class InviteOverlayTest {
    /**
     * System property this test sets to "true" before Home starts, so that Home offers the invite
     * overlay.
     */
    private static final String SWITCH = "gartabex.remoteconfig.walkthrough_settings_invite_enabled";

    /**
     * JUnit runs this after every test, failing ones included, so the property never carries over
     * to later tests in the same JVM.
     */
    @After
    public void walkthroughInviteOff() {
        System.clearProperty(SWITCH);
    }

    @Test
    public void overlayLeadsToInviteScreen() throws Exception {
        System.setProperty(SWITCH, "true");
        AppRun.registerAndLogIn("me-invite-overlay@example.com", "secret123");
        Activity home = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.ASK_FOR_INVITE_FRIEND, true));
        // Home must start the overlay by itself within 3000 ms, and the captured intent is
        // launched on the next line.
        Intent overlay = AppRun.nextStarted(home, 3000);
        assertEquals(InviteOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        Activity shown = AppRun.launch(overlay);
        assertTrue(AppRun.visibleTexts(shown).contains(shown.getString(R.string.invite_overlay_header) + "\n"));
        shown.findViewById(R.id.next_invitation_Button).performClick();
        Intent invite = AppRun.nextStarted(shown, 3000);
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen learns from this extra that it was reached after registration.
        assertEquals("postregistration", invite.getStringExtra(InviteFriendsActivity.BUNDLE_INVITATION_TYPE));
    }
}
