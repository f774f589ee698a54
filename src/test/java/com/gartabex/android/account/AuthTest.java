package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.firebase.FirebaseFunctionsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The landing page, registration, log-in and social log-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private static String next(Activity from) {
        Intent next = AppRun.nextStarted(from, 15000);
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The landing pager's buttons open sign-up and log-in; the reCAPTCHA check accepts only a token the server issued. */
    @Test
    public void landingOpensSignUpAndLogIn() {
        Activity landing = AppRun.landing();
        assertNotNull(((android.support.v4.view.ViewPager) landing.findViewById(R.id.main_view_pager)).getAdapter());
        Ui.tap(landing, R.id.sign_up_button);
        assertEquals(RegisterActivity.class.getName(), next(landing));
        Ui.tap(landing, R.id.log_in_button);
        assertEquals(LoginActivity.class.getName(), next(landing));
        String token = AppRun.backend().issueRecaptchaToken();
        assertTrue(FirebaseFunctionsUtil.verifyRecaptcha(token).blockingFirst().getSuccess());
        assertFalse(FirebaseFunctionsUtil.verifyRecaptcha(token).blockingFirst().getSuccess()); // a token passes once
        assertFalse(FirebaseFunctionsUtil.verifyRecaptcha("made-up").blockingFirst().getSuccess());
    }

    /** Signs up as a user does; the empty form can't be sent and the password field hides what is typed. */
    private static Activity register(String email, String password) {
        Activity register = Ui.follow(AppRun.landing(), R.id.sign_up_button, RegisterActivity.class);
        assertFalse(register.findViewById(R.id.register_btn).isEnabled());
        assertTrue(Ui.hides(register, R.id.password));
        Ui.type(register, R.id.email, email);
        Ui.type(register, R.id.password, password);
        Ui.tap(register, R.id.cb_terms_of_use);
        Ui.tap(register, R.id.register_btn);
        return register;
    }

    /** A new user registers and lands on Home as a fresh registration. */
    @Test
    public void registerLandsOnHome() {
        String email = Ui.email("register");
        Activity register = register(email, "secret12");
        Intent home = AppRun.nextStarted(register, 15000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.android.gartabex.INTETN_WAS_REGISTRATION", false));
        assertEquals(Ui.account(email).get("id"), AppRun.api().getUserService().getLoggedInUser().getUserId());
    }

    /** Registration refused: an e-mail already taken (other password) and a name the server finds invalid. */
    @Test
    public void registerRefusesTakenAndInvalid() {
        String taken = Ui.newUser("register-taken");
        AppRun.logOut();
        Activity register = register(taken, "other-pass");
        assertNotNull(Ui.dialogSaying(register.getString(R.string.error_login_wrong_username_or_password)));
        assertFalse(AppRun.api().getUserService().isLoggedIn());
        Activity again = register("no-at-sign", "secret12");
        assertNotNull(Ui.dialogSaying(again.getString(R.string.error_register_bad_data)));
    }

    /** The empty form can't be sent and the password is hidden; a wrong password shows the error; the right one opens Home. */
    @Test
    public void logInWithWrongThenRightPassword() {
        String email = Ui.newUser("login");
        AppRun.logOut();
        Activity login = Ui.follow(AppRun.landing(), R.id.log_in_button, LoginActivity.class);
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        assertTrue(Ui.hides(login, R.id.password));
        Ui.type(login, R.id.email, email);
        Ui.type(login, R.id.password, "wrong-pass");
        Ui.tap(login, R.id.login_btn);
        Ui.press(Ui.dialogSaying(login.getString(R.string.error_login_wrong_username_or_password)), DialogInterface.BUTTON_NEUTRAL);
        Ui.type(login, R.id.password, "secret12");
        Ui.tap(login, R.id.login_btn);
        assertEquals(HomeActivity.class.getName(), next(login));
        assertTrue(AppRun.api().getUserService().isLoggedIn());
    }

    /** Social log-in is off (LoginFragment.SOCIAL_LOGIN_ENABLED): the log-in screen shows neither social button. */
    @Test
    public void socialLogInNotOffered() {
        Activity login = Ui.follow(AppRun.landing(), R.id.log_in_button, LoginActivity.class);
        assertFalse(login.findViewById(R.id.btn_facebook_sign_in).isShown() || login.findViewById(R.id.btn_google_plus_sign_in).isShown());
    }
}
