package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.AppRun;
import com.gartabex.data.User;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 6: sign up and log in through UserService against the stub server; failures reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private final List<String> heard = new ArrayList<>();
    private final AuthenticationListener listener = new AuthenticationListener() {
        @Override public void onLoginSuccess(User user, boolean fresh, boolean imported) { heard.add("in:" + user.getUserId()); }
        @Override public void onLoginFailed(int code, int http) { heard.add("failed:" + code); }
        @Override public void onLoggedOut(User user, int code) { heard.add("out"); }
        @Override public void onRegistrationSuccess() { heard.add("registered"); }
        @Override public void onRegistrationFailed(int code, int http) { heard.add("refused:" + code); }
    };

    private UserService users() {
        return AppRun.api().getUserService();
    }

    @Test
    public void signUpThenLogIn() {
        AppRun.backend();
        users().registerAuthenticationListener(listener);
        String email = Ui.email("svc");
        users().registerUser(email, "secret12", "US", "en_US", false, "com.gartabex.android");
        assertTrue(AppRun.idleUntil(() -> Ui.account(email) != null && heard.contains("in:" + Ui.account(email).get("id")), 15000));
        assertTrue(heard.contains("registered"));
        AppRun.logOut();
        heard.clear();
        users().registerAuthenticationListener(listener);
        users().login(email, "secret12", "US", "en_US");
        assertTrue(AppRun.idleUntil(() -> Ui.account(email) != null && heard.contains("in:" + Ui.account(email).get("id")), 15000));
    }

    @Test
    public void wrongPasswordAndUnknownUserReachTheErrorListener() {
        String email = Ui.newUser("svcbad");
        AppRun.logOut();
        users().registerAuthenticationListener(listener);
        users().login(email, "not-the-password", "US", "en_US");
        assertTrue(AppRun.idleUntil(() -> heard.contains("failed:5010"), 15000));
        users().login(Ui.email("nobody"), "secret12", "US", "en_US");
        assertTrue(AppRun.idleUntil(() -> heard.size() == 2, 15000));
        assertEquals("failed:5010", heard.get(1));
    }
}
