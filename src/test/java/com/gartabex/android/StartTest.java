package com.gartabex.android;

import static org.junit.Assert.assertEquals;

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
}
