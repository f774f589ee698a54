package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ChangePasswordActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.PasswordRecoverActivity;
import com.gartabex.android.settings.SettingsRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Change the password (a wrong current one is refused), recover it from log-in's Forgot password, log in with the new one; Forgot password from the change screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /** Change password as a user reaches it: Home's More tab, Settings, General, Change password. */
    private static Activity openChangePassword() {
        Activity general = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.general_settings));
        Ui.tap(general, R.id.settings_change_password);
        Intent change = AppRun.nextStarted(general, 2000);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        return AppRun.launch(change);
    }

    /** On the change and recover forms an empty form can't be sent, and the change form hides its passwords. */
    @Test
    public void changeRecoverAndLogInWithNewPassword() {
        String email = Ui.newUser("password");
        Activity change = openChangePassword();
        assertFalse(change.findViewById(R.id.change_password).isEnabled());
        assertTrue(Ui.hides(change, R.id.current_password_editText) && Ui.hides(change, R.id.new_password_editText)
                && Ui.hides(change, R.id.confirm_password_editText));
        Ui.type(change, R.id.current_password_editText, "not-mine");
        Ui.type(change, R.id.new_password_editText, "newpass34");
        Ui.type(change, R.id.confirm_password_editText, "newpass34");
        Ui.tap(change, R.id.change_password);
        Ui.press(Ui.dialogSaying(change.getString(R.string.invalid_password)), DialogInterface.BUTTON_NEUTRAL); // its one button, OK
        Ui.type(change, R.id.current_password_editText, "secret12");
        Ui.tap(change, R.id.change_password);
        assertTrue(AppRun.idleUntil(change::isFinishing, 15000));

        AppRun.api().getUserService().logout();
        AppRun.idleUntil(() -> !AppRun.api().getUserService().isLoggedIn(), 5000);
        // Screens still open when the session ended asked for the landing page; the user starts the app anew.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity login = Ui.follow(AppRun.landing(), R.id.log_in_button, LoginActivity.class);
        Activity recover = Ui.follow(login, R.id.tap_here_textView, PasswordRecoverActivity.class);
        assertFalse(recover.findViewById(R.id.btn_recover_password).isEnabled());
        Ui.type(recover, R.id.recover_password_editTextView, email);
        Ui.tap(recover, R.id.btn_recover_password);
        assertNotNull(Ui.dialogSaying(email));

        Ui.type(login, R.id.email, email);
        Ui.type(login, R.id.password, "newpass34");
        Ui.tap(login, R.id.login_btn);
        assertEquals(HomeActivity.class.getName(), AppRun.nextStarted(login, 15000).getComponent().getClassName());
    }

    /** Save goes off again when the user clears the current password after filling all three fields. */
    @Test
    public void clearedCurrentPasswordTurnsSaveOff() {
        Ui.newUser("password-clear");
        Activity change = openChangePassword();
        Ui.type(change, R.id.current_password_editText, "secret12");
        Ui.type(change, R.id.new_password_editText, "newpass34");
        Ui.type(change, R.id.confirm_password_editText, "newpass34");
        assertTrue(change.findViewById(R.id.change_password).isEnabled());
        Ui.type(change, R.id.current_password_editText, "");
        assertFalse(change.findViewById(R.id.change_password).isEnabled());
    }

    /** Forgot password on the change screen sends the user's handle; the server finds the account and lists where the reset goes. */
    @Test
    public void forgotPasswordFromChangeScreenSendsReset() {
        String email = Ui.newUser("password-forgot");
        Activity change = openChangePassword();
        Ui.tap(change, R.id.btn_reset_password);
        assertNotNull(Ui.dialogSaying(email));
    }
}
