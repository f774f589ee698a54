package com.gartabex.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.MessagingCallingSettingsActivity;
import com.gartabex.android.settings.SettingsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Turning calls on or off in the settings re-registers the device for push through RegisterForPushService. There is
 * no Play Services under Robolectric, so the service takes the code's own no-Play-Services branch (empty token).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest {
    @Test
    public void changingCallSettingRegistersDevice() throws Exception {
        String email = "push-register@example.com";
        AppRun.registerAndLogIn(email, "Secret123");
        ActivityController<MessagingCallingSettingsActivity> settings = Robolectric.buildActivity(
                MessagingCallingSettingsActivity.class, SettingsRun.row(SettingsRun.hub(), R.id.message_calling_settings)).setup();
        boolean calls = AppRun.api().getStorage().getPushType() == 2;
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // those started before
        settings.get().findViewById(R.id.settings_allow_calling_linearLayout).performClick();
        settings.pause().stop().destroy();
        PushTest.runStartedService();

        double pushType = calls ? 1.0 : 2.0; // Home registered the device already: it is waited for with the new type
        assertTrue(AppRun.idleUntil(() -> !AppRun.backend().devices(email).isEmpty()
                && ((Number) AppRun.backend().devices(email).get(0).get("pushType")).doubleValue() == pushType, 10000));
        Map<String, Object> device = AppRun.backend().devices(email).get(0);
        assertEquals(AppRun.api().getStorage().getDeviceId(AppRun.api().getUserService().getLoggedInUser().getCurrentPersona()),
                device.get("deviceID"));
    }
}
