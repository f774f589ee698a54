package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ApnSettingsActivity;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.GartabexGoSimActivateActivity;
import com.gartabex.android.fragment.ApnSettingsFragment;
import com.gartabex.android.fragment.GartabexGoMainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J49: the SIM code screen redeems a code with the server over Wi-Fi; an unknown code is refused. */
@RunWith(RobolectricTestRunner.class)
public class MvnoTest {

    /** On Wi-Fi, as redeeming needs; types the code and taps Activate. */
    private Activity redeem(String code) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity screen = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), GartabexGoSimActivateActivity.class));
        ((EditText) screen.findViewById(R.id.edittext_activation_code)).setText(code);
        screen.findViewById(R.id.btn_activate).performClick();
        return screen;
    }

    @Test
    public void redeemsCodeAndRefusesUnknownOne() {
        AppRun.registerAndLogIn("mvno@example.com", "secret123");
        AppRun.addSimCode("SIMTEST1", 500);
        Activity screen = redeem("SIMTEST1");
        assertTrue(AppRun.idleUntil(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The GartabexGo menu (no host in the app: a plain BaseActivity holds it) shows the new balance on refresh.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GartabexGoMainMenuFragment.newInstance()).commitNow();
        host.findViewById(R.id.btn_refresh).performClick();
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(host).contains("Npgo menu data used: 500"), 5000));

        redeem("NOSUCH99");
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains("Code redemption dialog non existent code message"), 10000));
    }

    @Test
    public void apnScreensLeadThroughSystemSettings() {
        AppRun.registerAndLogIn("apn@example.com", "secret123");
        ApnSettingsActivity apn = (ApnSettingsActivity) AppRun.launch(
                new Intent(RuntimeEnvironment.getApplication(), ApnSettingsActivity.class));
        assertTrue(AppRun.visibleTexts(apn).contains("Apn setting tutorial one"));
        apn.findViewById(R.id.phone_settings).performClick();
        Intent settings = AppRun.nextStarted(apn, 3000);
        assertEquals(Settings.ACTION_APN_SETTINGS, settings.getAction());
        // Back from the system APN screen, the APN values page replaces the instructions.
        shadowOf(apn).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppRun.idleUntil(() -> false, 200);
        assertTrue(apn.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ApnSettingsFragment);
    }
}
