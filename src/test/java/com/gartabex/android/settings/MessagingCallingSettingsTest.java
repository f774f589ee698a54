/*
 * Robolectric tests of the messaging and calling settings page, reached as a logged-in user would
 * through SettingsRun's Settings hub. One test flips the calling and emoji switches, drives the
 * page through its lifecycle to the end, then runs the register-for-push service it started and
 * checks the backend's device record. The other flips the invite-prompt switch and checks that the
 * vibrate switch on the notification page keeps its value. Every check reopens the page from a
 * fresh hub row intent, so it reads the stored state rather than the live widgets.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.MessagingCallingSettingsActivity;
import com.gartabex.android.push.RegisterForPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Allow calling changes the push type, and leaving the screen re-registers the device with it. */
@RunWith(RobolectricTestRunner.class)
public class MessagingCallingSettingsTest {
    @Test
    public void allowCallingReRegistersDevice() {
        String email = "calling@settings.test";
        AppRun.registerAndLogIn(email, "secret123");
        Activity hub = SettingsRun.hub();
        // Without this, getNextStartedService below would hand back a service that Home queued
        // while the hub was being opened, not the one that leaving this page starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // those Home started
        ActivityController<MessagingCallingSettingsActivity> screen = Robolectric.buildActivity(MessagingCallingSettingsActivity.class,
                SettingsRun.row(hub, R.id.message_calling_settings)).setup();
        Activity settings = screen.get();
        // The switch states are read before the clicks, so the test holds whatever the account's
        // defaults are and expects each to be inverted.
        boolean calling = ((SwitchCompat) settings.findViewById(R.id.settings_allow_calling)).isChecked();
        boolean emoji = ((SwitchCompat) settings.findViewById(R.id.settings_allow_emoji_replacement)).isChecked();
        settings.findViewById(R.id.settings_allow_calling_linearLayout).performClick();
        settings.findViewById(R.id.settings_allow_emoji_replacement_linearLayout).performClick();
        // The device is expected to re-register only when the page is left, so the whole lifecycle
        // is driven to destroy before any started service is looked for.
        screen.pause().stop().destroy();

        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegisterForPushService.class.getName(), register.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and sent one start command (flags 0, start id 1).
        Robolectric.buildService(RegisterForPushService.class, register).create().startCommand(0, 1);
        // The expected value follows from the flip: if calling was on before the click it is now
        // off and the device should carry 1; if it was off, 2.
        int pushType = calling ? 1 : 2;
        // Boxing pushType and calling equals on it means a device with no pushType, or a
        // non-Integer one, simply doesn't match instead of throwing.
        assertTrue(AppRun.idleUntil(() -> AppRun.backend().devices(email).stream()
                .anyMatch(d -> Integer.valueOf(pushType).equals(d.get("pushType"))), 10000));

        Activity reopened = AppRun.launch(SettingsRun.row(hub, R.id.message_calling_settings));
        assertEquals(!calling, ((SwitchCompat) reopened.findViewById(R.id.settings_allow_calling)).isChecked());
        assertEquals(!emoji, ((SwitchCompat) reopened.findViewById(R.id.settings_allow_emoji_replacement)).isChecked());
    }

    @Test
    public void invitePromptRowLeavesVibrateAlone() {
        AppRun.registerAndLogIn("invprompt@settings.test", "secret123");
        Activity hub = SettingsRun.hub();
        // Vibrate is read on its own page before the invite-prompt click, so the later comparison
        // shows whether that click touched it.
        boolean vibrate = isOn(hub, R.id.notification_settings, R.id.settings_vibrate_message);
        Activity settings = AppRun.launch(SettingsRun.row(hub, R.id.message_calling_settings));
        boolean prompt = ((SwitchCompat) settings.findViewById(R.id.settings_invite_prompt)).isChecked();
        settings.findViewById(R.id.settings_invite_prompt_linearLayout).performClick();

        // isOn opens a new page instance, so this reads the saved invite-prompt value, not the
        // switch clicked on the still-open screen.
        assertEquals(!prompt, isOn(hub, R.id.message_calling_settings, R.id.settings_invite_prompt));
        assertEquals(vibrate, isOn(hub, R.id.notification_settings, R.id.settings_vibrate_message));
    }

    /** Opens the Settings row's page and tells whether its switch is on. */
    private static boolean isOn(Activity hub, int row, int toggle) {
        // Each call taps the hub row and launches a new activity from the intent it starts, so
        // repeated calls see the stored state.
        return ((SwitchCompat) AppRun.launch(SettingsRun.row(hub, row)).findViewById(toggle)).isChecked();
    }
}
