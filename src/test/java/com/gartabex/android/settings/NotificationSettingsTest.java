/*
 * Robolectric tests of the notification settings page, opened from the Settings hub. They pick a
 * message tone and a ringtone through the two picker activities, flip vibrate, wake-screen,
 * heads-up, bypass-lock and quick-reply switches, then check both the reopened page and the app's
 * storage. The quick-reply row is expected only after the server grants the entitlement and the
 * user is fetched again. A last test holds back the ringtone picker's async loading while the
 * picker is paused and resumed, then lets it finish. The helpers register a playable raw sound
 * with the shadow media player and run a picker through to its result.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.RingTonePickerActivity;
import com.gartabex.android.activity.TonePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Message tone and (standard) ringtone picked, vibrate and wake screen toggled, all kept; quick reply only for the entitled. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Test
    public void tonesAndTogglesAreSaved() {
        AppRun.registerAndLogIn("tones@settings.test", "secret123");
        Activity hub = SettingsRun.hub();
        Activity settings = AppRun.launch(SettingsRun.row(hub, R.id.notification_settings));
        // A freshly registered user has no quick-reply entitlement, so the row is expected to be
        // hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_allow_quick_reply_linearLayout).getVisibility());
        boolean vibrate = ((SwitchCompat) settings.findViewById(R.id.settings_vibrate_message)).isChecked();
        boolean wake = ((SwitchCompat) settings.findViewById(R.id.settings_wake_screen)).isChecked();

        // Tapping a tone plays it, so the sonar sound must be known to the shadow media player
        // before it is picked.
        playable(R.raw.sonar);
        pick(settings, R.id.settings_text_tone, TonePickerActivity.class, settings.getString(R.string.ringtone_sonar));
        // The ringtone row is expected to open RingTonePickerActivity, and the entry picked there
        // is the one whose title is the standard-ringtone label.
        pick(settings, R.id.settings_tone_picker_linearLayout, RingTonePickerActivity.class,
                RuntimeEnvironment.getApplication().getString(R.string.standard_ringtone_label));
        settings.findViewById(R.id.settings_vibrate_message_linearLayout).performClick();
        settings.findViewById(R.id.settings_wake_screen_linearLayout).performClick();

        Activity reopened = AppRun.launch(SettingsRun.row(hub, R.id.notification_settings));
        // The text-tone row shows the picked sound's name, while the ringtone row shows notify,
        // which is the sound behind the standard label.
        assertEquals("sonar", ((TextView) reopened.findViewById(R.id.settings_text_tone_value)).getText().toString());
        assertEquals("notify", ((TextView) reopened.findViewById(R.id.settings_tone_picker_subtitle)).getText().toString());
        // The stored ringtone is an address ending in the notify raw resource id, so the check
        // compares only its last path segment.
        assertTrue(AppRun.api().getStorage().getRingtone().endsWith("/" + R.raw.notify));
        assertEquals(!vibrate, ((SwitchCompat) reopened.findViewById(R.id.settings_vibrate_message)).isChecked());
        assertEquals(!wake, ((SwitchCompat) reopened.findViewById(R.id.settings_wake_screen)).isChecked());
        // Wake screen is checked twice, on the reopened switch and in storage, because other code
        // reads it from storage.
        assertEquals(!wake, AppRun.api().getStorage().enableWakeScreen());
    }

    @Test
    public void quickReplyShownOnlyToEntitledUser() {
        AppRun.registerAndLogIn("quick@settings.test", "secret123");
        // The entitlement is granted on the server, and fetchUserSync reloads the logged-in user
        // so the app knows about it before the page is opened.
        AppRun.grantEntitlement("quick@settings.test", "QUICK_REPLY");
        AppRun.api().getUserService().fetchUserSync("settings");
        Activity settings = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.notification_settings));
        View row = settings.findViewById(R.id.settings_allow_quick_reply_linearLayout);
        assertEquals(View.VISIBLE, row.getVisibility());
        boolean before = AppRun.api().getStorage().enableQuickReply();
        row.performClick();
        // Clicking the row is expected to write the inverted value straight to storage, with no
        // reopen needed.
        assertEquals(!before, AppRun.api().getStorage().enableQuickReply());
    }

    /** On a screen opened with heads-up off, turning heads-up on lets bypass-lock be switched, and the choice is kept. */
    @Test
    public void bypassLockSavedAfterHeadsUpTurnedOn() {
        AppRun.registerAndLogIn("bypass@settings.test", "secret123");
        Activity hub = SettingsRun.hub();
        // This throwaway screen is used only to flip heads-up, so the screen opened next starts
        // from the flipped state.
        AppRun.launch(SettingsRun.row(hub, R.id.notification_settings))
                .findViewById(R.id.settings_allow_heads_up_notification_linearLayout).performClick();
        Activity settings = AppRun.launch(SettingsRun.row(hub, R.id.notification_settings));
        // The bypass value is taken from storage before any click, since the switch may not be
        // usable until heads-up is on.
        boolean bypass = AppRun.api().getStorage().isBypassLock();
        settings.findViewById(R.id.settings_allow_heads_up_notification_linearLayout).performClick();
        // Bypass is clicked only after heads-up is turned back on in the same screen; the order
        // matters for the scenario being tested.
        settings.findViewById(R.id.settings_allow_bypass_lock_linearLayout).performClick();
        assertEquals(!bypass, AppRun.api().getStorage().isBypassLock());
        Activity reopened = AppRun.launch(SettingsRun.row(hub, R.id.notification_settings));
        assertEquals(!bypass, ((SwitchCompat) reopened.findViewById(R.id.settings_bypass_lock_notification)).isChecked());
    }

    /** A brief switch away while the ringtones still load: on return the list is shown and the progress dialog gone. */
    @Test
    public void ringtonesShownAfterSwitchingAwayWhileLoading() {
        AppRun.registerAndLogIn("away@settings.test", "secret123");
        Activity settings = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.notification_settings));
        settings.findViewById(R.id.settings_tone_picker_linearLayout).performClick();
        List<Runnable> loading = new ArrayList<>();
        // Async tasks started during setup are collected in the list instead of run, so the
        // ringtone load is still pending while the picker is paused.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<RingTonePickerActivity> picker;
        try {
            picker = Robolectric.buildActivity(RingTonePickerActivity.class, AppRun.nextStarted(settings, 2000)).setup();
        } finally {
            // Resetting in finally keeps the executor override from reaching other tasks or tests
            // even if setup throws.
            ShadowPausedAsyncTask.reset();
        }
        // Stop and restart here stand for the user briefly switching to another app while the load
        // is still running.
        picker.pause().stop().restart().resume();
        // The held-back load runs only after the picker has resumed, which is the order this test
        // is about.
        loading.forEach(Runnable::run);
        ListView list = (ListView) picker.get().findViewById(R.id.tone_picker_list);
        assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getCount() > 0, 5000));
        // The latest dialog is taken to be the picker's progress dialog, which must be dismissed
        // once the list is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The device's media player can open the app's raw sound (a tapped tone plays). */
    private static void playable(int raw) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer has to have media info registered for a data source before a player
        // can open it; here it is a 500 ms sound with no preparation delay, addressed by the
        // android.resource URI of the raw id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Opens a tone picker from its row, taps the titled tone and hands the result back. */
    private static void pick(Activity settings, int row, Class<? extends Activity> picker, String title) {
        settings.findViewById(row).performClick();
        Intent intent = AppRun.nextStarted(settings, 2000);
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        Activity tones = AppRun.launch(intent);
        ListView list = (ListView) tones.findViewById(R.id.tone_picker_list);
        // The result of the wait is not checked; if the adapter never arrives the loop finds no
        // match and the isFinishing assertion fails instead.
        AppRun.idleUntil(() -> list.getAdapter() != null, 5000);
        // The loop doesn't stop at the first match, so every entry with that title is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // No row view is passed; the position is also used as the item id.
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(tones.isFinishing());
        // Robolectric doesn't carry results between activities launched on their own, so the
        // picker's result code and intent are delivered to the settings screen by hand, keyed by
        // the intent that started the picker.
        shadowOf(settings).receiveResult(intent, shadowOf(tones).getResultCode(), shadowOf(tones).getResultIntent());
    }
}
