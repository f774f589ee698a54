package com.gartabex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InviteFriendsActivity;
import com.gartabex.android.activity.MyNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Pick a number by area code (through the reCAPTCHA page), then show, copy and share it. */
@RunWith(RobolectricTestRunner.class)
public class NumberTest {
    /** Remote Config's limit on number changes, for a country without a limit of its own. */
    private static final String MAX_CHANGES = "gartabex.remoteconfig.nptn_settings_max_nptn_changes_default";

    /** Opens a picker (an app-compat list dialog), taps its first entry and OK. */
    private static void pickFirst(Activity screen, int spinner) {
        pick(screen, spinner, 0);
    }

    /** Opens a picker, taps the entry at the position and OK. */
    private static void pick(Activity screen, int spinner, int position) {
        assertTrue(screen.findViewById(spinner).isEnabled());
        Ui.tap(screen, spinner);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.item_listview);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> !picker.isShowing(), 2000);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tptns(String user) {
        return (List<Map<String, Object>>) ((Map<String, Object>) Ui.account(user).get("primaryPersona")).get("tptns");
    }

    /** Picks a state and area, taps Get Number and returns the reCAPTCHA page's web view (no push token on this device). */
    private static WebView askForNumber(Activity customize) {
        pickFirst(customize, R.id.spinner_state);
        pickFirst(customize, R.id.spinner_area);
        Ui.tap(customize, R.id.btn_get_number);
        AppRun.idleUntil(() -> Ui.shown() != null && shadowOf(Ui.shown()).getView() instanceof WebView, 10000);
        return (WebView) shadowOf(Ui.shown()).getView();
    }

    @Test
    public void pickNumberByAreaCodeThenShowCopyShare() {
        String user = Ui.newUser("number");
        Activity customize = numberScreen(CustomizeNumberActivity.class); // no number yet: the row offers one
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000); // the locales have loaded
        // The pickers say what they pick; the area and Get number wait for a state.
        assertTrue(AppRun.visibleTexts(customize).contains(customize.getString(R.string.select_state) + "\n" + customize.getString(R.string.select_area)));
        assertFalse(customize.findViewById(R.id.spinner_area).isEnabled() || customize.findViewById(R.id.btn_get_number).isEnabled());
        // The first page's token has expired by the time the app sends it: the server refuses the number (403),
        // and no progress dialog stays up.
        WebView captcha = askForNumber(customize);
        String stale = Ui.link(Ui.fetch(shadowOf(captcha).getLastLoadedUrl())).replaceAll("token=.*", "token=stale");
        shadowOf(captcha).getWebViewClient().shouldOverrideUrlLoading(captcha, stale);
        Ui.press(Ui.dialogSaying(customize.getString(R.string.error_tptn_403)), DialogInterface.BUTTON_NEGATIVE); // OK (beside Contact support)
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && AppRun.visibleTexts(d.getWindow().getDecorView()).contains(customize.getString(R.string.loading_tptn_validation)));
        }
        // The user tries again; solved, the page goes on to the validate link.
        captcha = askForNumber(customize);
        String solved = Ui.link(Ui.fetch(shadowOf(captcha).getLastLoadedUrl()));
        assertTrue(shadowOf(captcha).getWebViewClient().shouldOverrideUrlLoading(captcha, solved));
        assertTrue(AppRun.idleUntil(() -> !tptns(user).isEmpty(), 15000));
        String number = (String) tptns(user).get(0).get("phoneNumber");
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn(), 10000));
        // The new-number dialog's buttons show; Send a message opens Home's conversation chooser.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.send_message_button) != null, 10000));
        android.app.Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.findViewById(R.id.later_button).getHeight() > 0 && welcome.findViewById(R.id.send_message_button).getHeight() > 0);
        welcome.findViewById(R.id.send_message_button).performClick();
        Intent chooser = AppRun.nextStarted(customize, 5000);
        assertEquals(HomeActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("com.android.gartabex.NEXPLUS_SHOW_CONVERSATION_CHOOSER", false));

        Activity mine = myNumber();
        TextView shown = mine.findViewById(R.id.label_my_nptn);
        assertEquals("(" + number.substring(2, 5) + ") " + number.substring(5, 8) + "-" + number.substring(8), shown.getText().toString());
        shown.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) mine.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(number, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.tap(mine, R.id.btn_share);
        Intent share = AppRun.nextStarted(mine, 5000);
        assertEquals(InviteFriendsActivity.class.getName(), share.getComponent().getClassName());
    }

    /** Another state picked after an area: the area is asked for again before Get number. */
    @Test
    public void newStateAsksForAreaAgain() {
        Ui.newUser("number-state");
        Activity customize = numberScreen(CustomizeNumberActivity.class);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000); // the locales have loaded
        pickFirst(customize, R.id.spinner_state);
        pickFirst(customize, R.id.spinner_area);
        assertTrue(customize.findViewById(R.id.btn_get_number).isEnabled());
        pick(customize, R.id.spinner_state, 1);
        assertEquals(customize.getString(R.string.select_area), ((TextView) customize.findViewById(R.id.spinner_area)).getText().toString());
        assertFalse(customize.findViewById(R.id.btn_get_number).isEnabled());
    }

    /** A number request with neither a push token nor a reCAPTCHA token is refused. */
    @Test
    public void numberRequestNeedsAToken() throws Exception {
        Ui.newUser("number-token");
        String persona = AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().getId();
        assertEquals(403, AppRun.api().getNetworkService().getNewTPTNByLocaleId(persona,
                new com.gartabex.data.impl.GetNewTPTNByLocaleIdValuesImpl("1", null, null, null, "android")).getResponseCode());
    }

    /**
     * A changed number replaces the old one, on My number and the profile alike, and the change is counted; My number
     * offers a further change only while Remote Config allows one.
     */
    @Test
    public void changedNumberReplacesTheOldOne() {
        String user = Ui.newUser("number-change");
        AppRun.api().getTptnService().getNewTPTNByLocaleId("1", AppRun.backend().issueRecaptchaToken());
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser().getCurrentPersona().hasTptn(), 15000));
        AppRun.api().getTptnService().getNewTPTNByLocaleId("2", AppRun.backend().issueRecaptchaToken());
        assertTrue(AppRun.idleUntil(() -> AppRun.api().getUserService().getLoggedInUser()
                .getBalanceForType(com.gartabex.data.Balance.BalanceType.NUM_NPTN_CHANGED) == 1, 15000));
        assertEquals(1, tptns(user).size());
        String number = (String) tptns(user).get(0).get("phoneNumber");
        String shown = "(" + number.substring(2, 5) + ") " + number.substring(5, 8) + "-" + number.substring(8);
        Activity mine = myNumber();
        assertEquals(shown, ((TextView) mine.findViewById(R.id.label_my_nptn)).getText().toString());
        assertEquals(shown, ((TextView) Ui.profile().findViewById(R.id.user_profile_gartabex_number))
                .getText().toString());
        // Remote Config allows no change by default: "Customize for free" hides; allowing two, it offers the second.
        String customize = mine.getString(R.string.control_customize_free);
        assertFalse(AppRun.visibleTexts(mine).contains(customize));
        System.setProperty(MAX_CHANGES, "2");
        try {
            Activity allowed = myNumber();
            assertTrue(AppRun.visibleTexts(allowed).contains(customize));
            Ui.tap(allowed, R.id.btn_free);
            assertEquals(CustomizeNumberActivity.class.getName(), AppRun.nextStarted(allowed, 2000).getComponent().getClassName());
        } finally {
            System.clearProperty(MAX_CHANGES);
        }
    }

    /** My number, opened from the number on Home's More tab. */
    private static Activity myNumber() {
        return numberScreen(MyNumberActivity.class);
    }

    /** The screen the number row on Home's More tab opens. */
    private static Activity numberScreen(Class<? extends Activity> screen) {
        Activity more = AppRun.homeTab(HomeActivity.TAB_MORE);
        AppRun.idleUntil(() -> more.findViewById(R.id.more_gartabex_number_container) != null, 2000);
        return Ui.follow(more, R.id.more_gartabex_number_container, screen);
    }
}
