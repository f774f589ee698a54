package com.gartabex.android.calling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.android.AppRun;
import com.gartabex.android.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Calling set-up shared by this package's tests. */
final class CallRun {
    private CallRun() {
    }

    /** A logged-in user with credit on the home screen, which binds the app's calling services. */
    static ActivityController<HomeActivity> userWithCalling(String email, double credit) {
        userWithCredit(email, credit);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppRun.idleUntil(() -> false, 200);
        return home;
    }

    /** A logged-in user with credit, on Wi-Fi, who has not opened Home yet. */
    static void userWithCredit(String email, double credit) {
        org.linphone.core.FarEnd.reset();
        Application app = RuntimeEnvironment.getApplication();
        // A normal permission: the system grants it at install.
        shadowOf(app).grantPermissions("android.permission.MODIFY_AUDIO_SETTINGS");
        // The device is on Wi-Fi (Robolectric's default network is a slow EDGE link).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppRun.registerAndLogIn(email, "secret123");
        if (credit > 0) {
            AppRun.earn(email, credit, "TEST");
        }
    }

    /** The user takes a phone number (the number picker's flow), which calls to phone numbers need. */
    static void takeNumber() {
        AppRun.api().getTptnService().getNewTPTNByLocaleId("1", AppRun.backend().issueRecaptchaToken());
        AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn(), 10000);
    }

    /** The next activity the app starts from any of its contexts (services start the in-call screen). */
    static Intent nextStarted(long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** The user opens Home, dials 415 555 0123 on the dialer opened from its calls page and taps Dial. */
    static Activity dial() {
        Activity dialer = AppRun.openDialer();
        AppRun.dialUsNumber(dialer);
        return dialer;
    }

    /** The in-call screen the dialer's call starts, once the user allows calling when asked. */
    static Activity inCall(Activity dialer) {
        return AppRun.launch(AppRun.nextStarted(dialer, 10000));
    }
}
