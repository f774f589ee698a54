/*
 * Checks through AppRun how a logged-in user reaches Home. One test follows the launcher's first
 * screen to Home and steps through its pages; the other sets a Remote Config update-type property
 * before logging in and opens a Home tab.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.gartabex.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With a saved login the splash screen routes to Home, whose five tabs open. */
@RunWith(RobolectricTestRunner.class)
public class HomeRouteTest {
    @Test
    public void launcherWithSavedLoginGoesHome() {
        // Registering leaves the app logged in, so the splash screen routes past the landing page.
        AppRun.registerAndLogIn("route@mail.example", "secret123");
        Activity splash = AppRun.launch(AppRun.launcherIntent());
        Intent next = AppRun.nextStarted(splash, 8000);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        Activity home = AppRun.launch(next);
        ViewPager pager = home.findViewById(R.id.layout_home_viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int tab = 0; tab < 5; tab++) {
            pager.setCurrentItem(tab);
            // The condition is always false, so this just runs the main looper for about 100 ms
            // before the next page is shown.
            AppRun.idleUntil(() -> false, 100);
        }
    }

    /** An update type from a newer Remote Config than the app knows (3) asks for no update; Home opens. */
    @Test
    public void unknownUpdateTypeStillOpensHome() {
        // Setting this before log-in and clearing it in finally keeps the value from reaching
        // later tests in this JVM, even when an assertion fails.
        System.setProperty("gartabex.remoteconfig.app_update_type", "3");
        try {
            AppRun.registerAndLogIn("route2@mail.example", "secret123");
            Activity home = AppRun.homeTab(HomeActivity.TAB_COMMUNICATIONS);
            assertEquals(5, ((ViewPager) home.findViewById(R.id.layout_home_viewpager)).getAdapter().getCount());
        } finally {
            System.clearProperty("gartabex.remoteconfig.app_update_type");
        }
    }
}
