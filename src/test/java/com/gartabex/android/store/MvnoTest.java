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
import android.webkit.WebView;
import android.widget.EditText;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.ApnSettingsActivity;
import com.gartabex.android.activity.GartabexGoMainMenuActivity;
import com.gartabex.android.activity.GartabexGoResendCodeActivity;
import com.gartabex.android.activity.GartabexGoSimActivateActivity;
import com.gartabex.android.activity.GartabexGoWebViewActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.fragment.ApnSettingsFragment;
import com.gartabex.android.links.WebPagesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * np://activateservice redeems a SIM code with the server over Wi-Fi (an unknown code is refused) and leads to the
 * APN set-up; np://npgomenu opens the GartabexGo menu, whose rows open their screens; the activation screen's resend
 * link asks the server to send the code again.
 */
@RunWith(RobolectricTestRunner.class)
public class MvnoTest {

    /**
     * The screen that handled the last link; a test later sends it the activation result.
     */
    private Activity links;
    /**
     * The intent that screen started; receiveResult needs this same intent to match the result to
     * its request.
     */
    private Intent started;

    /** Delivers the np:// link as the system would and returns the screen it opens. */
    private Activity open(String link) {
        links = AppRun.deliverLink(link);
        // The first started activity is the one the link leads to; it is saved both for launching
        // and for the later result.
        Intent next = started = AppRun.nextStarted(links, 2000);
        // The rest are removed from the queue so a later nextStarted on this screen returns only
        // what is started after this point.
        while (shadowOf(links).getNextStartedActivity() != null) {
            // the parents of the stack, started beneath it
        }
        return AppRun.launch(next);
    }

    /** On Wi-Fi, as redeeming needs, opens the activation screen through its link. */
    private Activity activation() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is reported disconnected and Wi-Fi connected, so the screen sees a
        // Wi-Fi-only connection when it checks before redeeming.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity screen = open("np://activateservice");
        assertTrue(screen instanceof GartabexGoSimActivateActivity);
        return screen;
    }

    /** Types the code and taps Activate. */
    private Activity redeem(String code) {
        Activity screen = activation();
        ((EditText) screen.findViewById(R.id.edittext_activation_code)).setText(code);
        // The tap is all this helper does; callers wait for the outcome themselves.
        screen.findViewById(R.id.btn_activate).performClick();
        return screen;
    }

    /** Taps a menu row and returns the address its GartabexGo web view loads (a page the server serves). */
    private static String webPage(Activity menu, int row) throws Exception {
        menu.findViewById(row).performClick();
        Intent page = AppRun.nextStarted(menu, 2000);
        assertEquals(GartabexGoWebViewActivity.class.getName(), page.getComponent().getClassName());
        Activity web = AppRun.launch(page);
        // The shadow web view records the last address given to it, so the test reads what the
        // page asked to load without a real browser.
        String address = shadowOf((WebView) web.findViewById(R.id.gartabex_go_webView)).getLastLoadedUrl();
        // The address is also fetched, to check it is a page the server serves, as the helper's
        // note says.
        WebPagesTest.fetch(address);
        return address;
    }

    @Test
    public void redeemsCodeAndRefusesUnknownOne() {
        AppRun.registerAndLogIn("mvno@example.com", "secret123");
        // The code is worth 500, and that number is what the menu is later expected to show as
        // data used.
        AppRun.addSimCode("SIMTEST1", 500);
        Activity screen = redeem("SIMTEST1");
        // The screen is expected to finish once the server accepts the code.
        assertTrue(AppRun.idleUntil(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Back in the link's screen, a successful activation leads to the APN set-up.
        shadowOf(links).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(ApnSettingsActivity.class.getName(), AppRun.nextStarted(links, 2000).getComponent().getClassName());

        // The GartabexGo menu shows the new balance on refresh.
        Activity menu = open("np://npgomenu");
        assertTrue(menu instanceof GartabexGoMainMenuActivity);
        menu.findViewById(R.id.btn_refresh).performClick();
        // The expected text is built from the same string resource with 500, the amount given to
        // the SIM code.
        String used = menu.getString(R.string.npgo_menu_data_used, "500");
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(menu).contains(used), 5000));

        // redeem goes through activation again, so the Wi-Fi state is set again and a new
        // activation screen is opened.
        redeem("NOSUCH99");
        String refused = RuntimeEnvironment.getApplication().getString(R.string.code_redemption_dialog_non_existent_code_message);
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(refused), 10000));
    }

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        AppRun.registerAndLogIn("npgomenu@example.com", "secret123");
        Activity menu = open("np://npgomenu");
        // Joining with newlines makes the check pass only if the five rows appear one after
        // another, in this order, among the visible texts.
        String rows = String.join("\n", menu.getString(R.string.row_go_phone_setup), menu.getString(R.string.row_go_add_credit),
                menu.getString(R.string.row_go_manage), menu.getString(R.string.npgo_menu_get_help_title), menu.getString(R.string.npgo_menu_learn_more_body));
        assertTrue(AppRun.visibleTexts(menu).contains(rows));

        // Get help and Learn more open the server's GartabexGo pages.
        String pages = System.getProperty("gartabex.server.url") + "/gartabexgo/";
        assertEquals(pages + "help", webPage(menu, R.id.menu_help));
        assertEquals(pages + "learn-more", webPage(menu, R.id.menu_about));

        // Add credit offers the credits store.
        menu.findViewById(R.id.menu_add_credit).performClick();
        assertTrue(AppRun.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 2000));
        // The dialog's visible texts must be exactly the two button labels, each followed by a
        // newline.
        assertEquals(menu.getString(R.string.control_get_credits) + "\n" + menu.getString(R.string.control_not_now) + "\n", StoreRun.dialogTexts());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_credits).performClick();
        Intent credits = AppRun.nextStarted(menu, 2000);
        assertEquals("np://buycredits", credits.getDataString());
        assertTrue(open(credits.getDataString()) instanceof StoreActivity);

        // Phone set-up: the APN instructions, then the system APN screen; back from it, the APN values page.
        menu.findViewById(R.id.menu_phone_setup).performClick();
        Intent setup = AppRun.nextStarted(menu, 2000);
        // The cast fails if the phone set-up row starts anything other than ApnSettingsActivity.
        ApnSettingsActivity apn = (ApnSettingsActivity) AppRun.launch(setup);
        String steps = String.join("\n", apn.getString(R.string.apn_setting_tutorial_one), apn.getString(R.string.apn_setting_tutorial_two),
                apn.getString(R.string.apn_setting_tutorial_three), apn.getString(R.string.apn_setting_tutorial_four));
        assertTrue(AppRun.visibleTexts(apn).contains(steps));
        apn.findViewById(R.id.phone_settings).performClick();
        Intent settings = AppRun.nextStarted(apn, 3000);
        // Tapping phone settings is expected to start the system APN settings screen, identified
        // only by its action.
        assertEquals(Settings.ACTION_APN_SETTINGS, settings.getAction());
        // Back from the system screen the result is cancelled; even so, the APN values fragment is
        // expected to replace the content.
        shadowOf(apn).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.idleUntil(() -> apn.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ApnSettingsFragment, 2000));
        // The tutorial steps are still expected to be visible once the fragment is shown.
        assertTrue(AppRun.visibleTexts(apn).contains(steps));
    }

    @Test
    public void resendCodeGoesToKnownEmailOnly() {
        AppRun.registerAndLogIn("resend@example.com", "secret123");
        Activity screen = activation();
        screen.findViewById(R.id.textview_resend_code).performClick();
        Intent next = AppRun.nextStarted(screen, 2000);
        assertEquals(GartabexGoResendCodeActivity.class.getName(), next.getComponent().getClassName());
        Activity resend = AppRun.launch(next);
        EditText email = resend.findViewById(R.id.edittext_email_address);
        // The resend screen is expected to come pre-filled with the logged-in user's email.
        assertEquals("resend@example.com", email.getText().toString());

        resend.findViewById(R.id.btn_request_code).performClick();
        String sent = resend.getString(R.string.npgo_resend_dialog_body);
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(sent), 5000));

        // An address with no account is expected to get the email-unavailable message instead of
        // the sent dialog.
        email.setText("nobody@example.com");
        resend.findViewById(R.id.btn_request_code).performClick();
        String unavailable = resend.getString(R.string.error_email_unavailable);
        assertTrue(AppRun.idleUntil(() -> StoreRun.dialogTexts().contains(unavailable), 5000));
    }
}
