/*
 * Walks a logged-out user from the landing page's logo into Settings and its Debug screen, then
 * checks the rows, the environment choice and the entitlement switch. Setting
 * GeneralUtil.shouldOverrideDebug turns debug behaviour on, and the After method clears it.
 * hubFromLandingLogo returns the activity the logo click started, and SettingsRun.row opens one of
 * its rows. The entitlement test first opens the Debug screen directly with the flag off, where
 * toggling must leave storage unchanged. It then opens it through the hub with the flag on, where
 * toggling must change storage.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.DebugSettingsActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.network.UrlHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reached from the landing page's logo, every row shows; the server environment is switched (and the XMPP address
 * re-applied); the entitlement toggle acts only in debug.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
    @After
    public void reset() {
        // The flag is static, so without this reset it would carry into later tests in the same
        // run.
        GeneralUtil.shouldOverrideDebug = false;
    }

    /** A logged-out user in a debug build taps the landing page's logo, then Settings' Debug row. */
    @Test
    public void everyRowShowsFromTheLandingLogo() {
        GeneralUtil.shouldOverrideDebug = true;
        Activity debug = AppRun.launch(SettingsRun.row(hubFromLandingLogo(), R.id.debug_settings));
        for (int id : new int[]{R.id.settings_environment, R.id.settings_entitlement_check, R.id.settings_single_ticket_check,
                R.id.settings_force_empty_push_token, R.id.settings_force_invalid_push_token, R.id.settings_force_banners,
                R.id.settings_refresh_firebase_config, R.id.settings_country_code_edittext, R.id.settings_imsi_edittext,
                R.id.settings_sim_serial_edittext, R.id.crash_app, R.id.xmpp_reconnect_delay, R.id.settings_version_number}) {
            View row = debug.findViewById(id);
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true); // scrolled to
            Rect seen = new Rect();
            // A row passes only if it has height and its whole height is visible after scrolling,
            // so a clipped row fails. The resource entry name identifies the failing row.
            assertTrue(debug.getResources().getResourceEntryName(id), row.getHeight() > 0
                    && row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight());
        }
        // Clicking the crash row is expected to throw ArithmeticException straight out of the
        // click.
        assertThrows(ArithmeticException.class, () -> debug.findViewById(R.id.crash_app).performClick());
    }

    @Test
    public void environmentSwitchedAndKept() {
        GeneralUtil.shouldOverrideDebug = true;
        Activity hub = hubFromLandingLogo();
        Activity debug = AppRun.launch(SettingsRun.row(hub, R.id.debug_settings));
        debug.findViewById(R.id.settings_environment).performClick();
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Clicks the fourth choice (position 3, id 3), which the next assertion expects to be
        // SANDBOX.
        choices.performItemClick(null, 3, 3);
        assertEquals(UrlHelper.Environments.SANDBOX, AppRun.api().getStorage().getEnvironment());
        // Switching environment is expected to set the XMPP domain to the gartabex.xmpp.host
        // system property.
        assertEquals(System.getProperty("gartabex.xmpp.host"), AppRun.api().getMessageService().getXmppServerDomain());

        // Opened again from the same hub, the screen reads the stored environment back.
        Activity reopened = AppRun.launch(SettingsRun.row(hub, R.id.debug_settings));
        assertEquals("SANDBOX", ((TextView) reopened.findViewById(R.id.settings_environment_value)).getText().toString());
    }

    @Test
    public void entitlementCheckToggleIsDebugOnly() {
        AppRun.backend();
        // The stored value is read first, so each toggle below sets its opposite whatever the
        // default is.
        boolean stored = AppRun.api().getStorage().areEntitlementChecksEnabled();
        // Outside debug no row or logo leads to this screen: it is opened directly.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DebugSettingsActivity.class);
        ((SwitchCompat) AppRun.launch(open).findViewById(R.id.settings_entitlement_check)).setChecked(!stored);
        // With the override off, the switch moves but storage keeps its value.
        assertEquals(stored, AppRun.api().getStorage().areEntitlementChecksEnabled());

        GeneralUtil.shouldOverrideDebug = true;
        Activity hub = hubFromLandingLogo();
        ((SwitchCompat) AppRun.launch(SettingsRun.row(hub, R.id.debug_settings)).findViewById(R.id.settings_entitlement_check)).setChecked(!stored);
        assertEquals(!stored, AppRun.api().getStorage().areEntitlementChecksEnabled());
        // Reopened, the switch reflects the flipped stored value.
        assertTrue(((SwitchCompat) AppRun.launch(SettingsRun.row(hub, R.id.debug_settings))
                .findViewById(R.id.settings_entitlement_check)).isChecked() != stored);
    }

    /** Settings as a logged-out user in a debug build reaches it: the launcher, then the landing page's logo. */
    private static Activity hubFromLandingLogo() {
        Activity landing = AppRun.landing();
        landing.findViewById(R.id.landing_page_1_gartabex_image).performClick();
        return AppRun.launch(AppRun.nextStarted(landing, 2000));
    }
}
