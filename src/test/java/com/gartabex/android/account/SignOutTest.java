package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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


/** Sign out deregisters the device on the server and goes back to the landing page. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void signOutDeregistersDevice() {
        String user = Ui.newUser("j11");
        // Home starts the push registration service; here it runs as the system would run it.
        Robolectric.buildIntentService(RegisterForPushService.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterForPushService.class)).handleIntent();
        assertTrue(AppRun.idleUntil(() -> !AppRun.backend().devices(user).isEmpty(), 10000));
        Activity screen = Ui.open(LogoutActivtity.class);
        Ui.tap(screen, R.id.sign_out);
        Intent next = AppRun.nextStarted(screen, 15000);
        assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppRun.api().getUserService().isLoggedIn());
        assertEquals(Boolean.TRUE, AppRun.backend().devices(user).get(0).get("loggedOut"));
    }
}
