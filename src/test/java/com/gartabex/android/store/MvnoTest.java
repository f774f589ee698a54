package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.GartabexGoSimActivateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        AppRun.backend().addSimCode("SIMTEST1", 500);
        Activity screen = redeem("SIMTEST1");
        assertTrue(AppRun.idleUntil(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        redeem("NOSUCH99");
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains("Code redemption dialog non existent code message"), 10000));
    }
}
