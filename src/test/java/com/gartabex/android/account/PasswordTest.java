package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ChangePasswordActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.PasswordRecoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Change the password (a wrong current one is refused), recover it, log in with the new one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    @Test
    public void changeRecoverAndLogInWithNewPassword() {
        String email = Ui.newUser("j6");
        Activity change = Ui.open(ChangePasswordActivity.class);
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
        Activity recover = Ui.open(PasswordRecoverActivity.class);
        Ui.type(recover, R.id.recover_password_editTextView, email);
        Ui.tap(recover, R.id.btn_recover_password);
        assertNotNull(Ui.dialogSaying(email));

        // Screens still open when the session ended asked for the landing page; the log-in screen is opened here.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity login = Ui.open(LoginActivity.class);
        Ui.type(login, R.id.email, email);
        Ui.type(login, R.id.password, "newpass34");
        Ui.tap(login, R.id.login_btn);
        assertEquals(HomeActivity.class.getName(), AppRun.nextStarted(login, 15000).getComponent().getClassName());
    }
}
