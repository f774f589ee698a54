/*
 * A Robolectric test that walks from Home's More tab to the Settings hub and checks that each row
 * starts its own page. A first hub is launched with the debug override off, so the Debug row is
 * expected to be hidden. A second hub is launched from the same intent after the static override
 * is set, so the Debug row is expected to be shown. The helper clicks a row, checks the class the
 * started intent names, and launches that page.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.DebugSettingsActivity;
import com.gartabex.android.activity.GeneralSettingActivity;
import com.gartabex.android.activity.MessagingCallingSettingsActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.NotificationSettingsActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.util.GeneralUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's More tab → Settings; each row opens its page; the Debug row only where shouldOverrideDebug says so. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {
    @After
    public void reset() {
        // shouldOverrideDebug is a static flag, so it is cleared after each test to keep it from
        // carrying over to other tests in the same process.
        GeneralUtil.shouldOverrideDebug = false;
    }

    @Test
    public void hubOpensEachPage() {
        AppRun.registerAndLogIn("hub@settings.test", "secret123");
        Activity more = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ((ViewPager) more.findViewById(R.id.layout_home_viewpager)).setCurrentItem(HomeActivity.TAB_MORE);
        // The More tab's content appears only after the pager has switched pages, so the test
        // waits for the settings row before clicking it.
        AppRun.idleUntil(() -> more.findViewById(R.id.more_settings) != null, 2000);
        more.findViewById(R.id.more_settings).performClick();
        Intent settings = AppRun.nextStarted(more, 2000);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        Activity hub = AppRun.launch(settings);
        assertEquals(View.GONE, hub.findViewById(R.id.debug_settings).getVisibility());
        assertOpens(hub, R.id.general_settings, GeneralSettingActivity.class);
        assertOpens(hub, R.id.notification_settings, NotificationSettingsActivity.class);
        assertOpens(hub, R.id.message_calling_settings, MessagingCallingSettingsActivity.class);
        // After the three rows, nothing else is expected to have been started within 200 ms.
        assertNull(AppRun.nextStarted(hub, 200));

        GeneralUtil.shouldOverrideDebug = true;
        // The hub is relaunched so that the row's visibility is worked out again with the flag now
        // set.
        Activity debugHub = AppRun.launch(settings);
        assertEquals(View.VISIBLE, debugHub.findViewById(R.id.debug_settings).getVisibility());
        assertOpens(debugHub, R.id.debug_settings, DebugSettingsActivity.class);
    }

    /** Clicks the row, checks the page it starts, and opens that page as the system would. */
    private static void assertOpens(Activity hub, int row, Class<? extends Activity> page) {
        hub.findViewById(row).performClick();
        Intent next = AppRun.nextStarted(hub, 2000);
        assertEquals(page.getName(), next.getComponent().getClassName());
        // Launching each page checks that it can actually start, not just that the right intent
        // was sent.
        AppRun.launch(next);
    }
}
