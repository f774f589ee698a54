package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.LogoutActivtity;
import com.gartabex.android.push.RegisterForPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Sign out, opened from Home's More tab, shows once; it deregisters the device on the server, closes the account's XMPP session (its logged-out handler throwing nothing) and goes back to the landing page. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void signOutDeregistersDevice() {
        String user = Ui.newUser("signout");
        // Home starts the push registration service; here it runs as the system would run it.
        Robolectric.buildIntentService(RegisterForPushService.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterForPushService.class)).handleIntent();
        assertTrue(AppRun.idleUntil(() -> !AppRun.backend().devices(user).isEmpty(), 10000));
        String jid = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().xmppOnline(jid), 10000));
        Activity screen = AppRun.moreRow(R.id.sign_out_settings);
        assertEquals(LogoutActivtity.class, screen.getClass());
        // The user's address is listed, and Sign out shows once: the button of that list.
        String shown = AppRun.visibleTexts(screen);
        assertTrue(shown, shown.contains(user));
        String signOut = screen.getString(R.string.control_sign_out);
        assertEquals(shown, shown.indexOf(signOut), shown.lastIndexOf(signOut));
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true)); // the XMPP client prints what its event handlers throw
        try {
            Ui.tap(screen, R.id.sign_out);
            Intent next = AppRun.nextStarted(screen, 15000);
            assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(AppRun.api().getUserService().isLoggedIn());
            assertEquals(Boolean.TRUE, AppRun.backend().devices(user).get(0).get("loggedOut"));
            assertTrue(AppRun.idleUntil(() -> !AppRun.backend().xmppOnline(jid), 5000)); // the signed-out account's session closes
            // and the app's logged-out handler runs whole
            assertFalse(printed.toString(), AppRun.idleUntil(() -> printed.toString().contains("JaxmppDisconnectEventListener.onLoggedOut"), 1000));
        } finally {
            System.setErr(err);
        }
    }
}
