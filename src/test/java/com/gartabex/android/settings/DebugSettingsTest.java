package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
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

/** The server environment is switched (and the XMPP address re-applied); the entitlement toggle acts only in debug. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
    private final Intent open = new Intent(RuntimeEnvironment.getApplication(), DebugSettingsActivity.class);

    @After
    public void reset() {
        GeneralUtil.shouldOverrideDebug = false;
    }

    @Test
    public void environmentSwitchedAndKept() {
        AppRun.backend();
        GeneralUtil.shouldOverrideDebug = true;
        Activity debug = AppRun.launch(open);
        debug.findViewById(R.id.settings_environment).performClick();
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(null, 3, 3);
        assertEquals(UrlHelper.Environments.SANDBOX, AppRun.api().getStorage().getEnvironment());
        assertEquals(System.getProperty("gartabex.xmpp.host"), AppRun.api().getMessageService().getXmppServerDomain());

        Activity reopened = AppRun.launch(open);
        assertEquals("SANDBOX", ((TextView) reopened.findViewById(R.id.settings_environment_value)).getText().toString());
    }

    @Test
    public void entitlementCheckToggleIsDebugOnly() {
        AppRun.backend();
        boolean stored = AppRun.api().getStorage().areEntitlementChecksEnabled();
        ((SwitchCompat) AppRun.launch(open).findViewById(R.id.settings_entitlement_check)).setChecked(!stored);
        assertEquals(stored, AppRun.api().getStorage().areEntitlementChecksEnabled());

        GeneralUtil.shouldOverrideDebug = true;
        ((SwitchCompat) AppRun.launch(open).findViewById(R.id.settings_entitlement_check)).setChecked(!stored);
        assertEquals(!stored, AppRun.api().getStorage().areEntitlementChecksEnabled());
        assertTrue(((SwitchCompat) AppRun.launch(open).findViewById(R.id.settings_entitlement_check)).isChecked() != stored);
    }
}
