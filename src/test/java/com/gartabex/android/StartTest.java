package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's splash screen routes a user with no saved login to the landing page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutLoginGoesToLanding() {
        AppRun.backend();
        Intent launcher = AppRun.launcherIntent();
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = AppRun.launch(launcher);
        Intent next = AppRun.nextStarted(splash, 5000);
        assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
        AppRun.launch(next);
    }

    /** A launch carrying a "link" extra (as a tapped push does) opens that link once and closes the splash screen. */
    @Test
    public void launcherWithLinkOpensItOnce() {
        AppRun.backend();
        Activity splash = AppRun.launch(AppRun.launcherIntent().putExtra("link", "np://settings"));
        Intent next = AppRun.nextStarted(splash, 5000);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("np://settings", next.getDataString());
        AppRun.idleUntil(() -> false, 2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
