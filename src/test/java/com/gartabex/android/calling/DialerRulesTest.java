/*
 * Checks two dialer rules with a calling-ready user. With 0.01 of credit, dialling the US test
 * number must show the earn-credits dialog, and its text must open with the low-balance title and
 * then the body. Dialling 911 must hand an ACTION_DIAL intent for tel:911 to a system dialer app
 * registered in Robolectric's package manager. A shared helper sets up the user, opens the dialer
 * and taps the given key ids in order.
 */
package com.gartabex.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.fragment.DialerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialer's rules: few minutes open the earn-credits dialog, which says why, 911 the system dialer (no minutes: NoBalanceTest). */
@RunWith(RobolectricTestRunner.class)
public class DialerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keys are view ids clicked in the given order, so R.id.nine, R.id.one, R.id.one types 911;
     * with no keys the dialer is left empty.
     */
    private AppCompatActivity dial(String email, double credit, int... keys) {
        CallRun.userWithCalling(email, credit);
        AppCompatActivity dialer = (AppCompatActivity) AppRun.openDialer();
        for (int key : keys) {
            dialer.findViewById(key).performClick();
        }
        return dialer;
    }

    /**
     * This is true only for a dialog fragment whose dialog exists and is showing. Null or a
     * fragment of another type gives false, so the poll can start before the dialog is added.
     */
    private static boolean showing(Fragment f) {
        return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
    }

    @Test
    public void fewMinutesOffersEarnCredits() {
        AppCompatActivity dialer = dial("dialrules-low@example.com", 0.01);
        AppRun.dialUsNumber(dialer);
        Fragment dialerFragment = dialer.getSupportFragmentManager().findFragmentByTag(DialerFragment.TAG);
        DialogFragment[] earn = new DialogFragment[1];
        // The assignment inside the call keeps the last fragment found, so the text check below
        // reads that same dialog.
        assertTrue(AppRun.idleUntil(() -> showing(earn[0] = (DialogFragment) dialerFragment.getChildFragmentManager()
                .findFragmentByTag("com.gartabex.android.fragment.DIALOG_EARN_CREDITS")), 5000));
        String texts = AppRun.visibleTexts(earn[0].getDialog().getWindow().getDecorView()); // says why, title first
        // The expected prefix is the title, a newline, the body and a newline, so the title must
        // come first and be followed directly by the body.
        assertTrue(texts, texts.startsWith(dialer.getString(R.string.earn_credit_low_balance_title) + "\n"
                + dialer.getString(R.string.earn_credit_low_balance_body) + "\n"));
    }

    @Test
    public void emergencyNumberGoesToSystemDialer() {
        // A package flagged FLAG_SYSTEM is installed with an activity whose filter takes
        // ACTION_DIAL, the default category and the tel scheme, so a tel: dial intent resolves to
        // it.
        PackageInfo dialerApp = new PackageInfo();
        dialerApp.packageName = "com.android.dialer";
        dialerApp.applicationInfo = new ApplicationInfo();
        dialerApp.applicationInfo.packageName = dialerApp.packageName;
        dialerApp.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(dialerApp);
        ComponentName system = new ComponentName(dialerApp.packageName, "com.android.dialer.DialtactsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(system, filter);

        AppCompatActivity dialer = dial("dialrules-911@example.com", 5, R.id.nine, R.id.one, R.id.one);
        // The condition never holds, so this only lets queued work run before Dial is tapped.
        AppRun.idleUntil(() -> false, 500);
        dialer.findViewById(R.id.dialButton).performClick();
        Intent handed = AppRun.nextStarted(dialer, 5000);
        assertNotNull(handed);
        assertEquals(Intent.ACTION_DIAL, handed.getAction());
        // The component must be exactly the registered system activity, not just any activity that
        // handles the action.
        assertEquals(system, handed.getComponent());
        assertEquals("tel:911", handed.getDataString());
    }
}
