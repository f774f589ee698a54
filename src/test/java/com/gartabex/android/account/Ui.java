package com.gartabex.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/** What the account tests do as a user: open screens, type, tap, read dialogs. */
final class Ui {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Ui() {
    }

    static String email(String label) {
        return label + "-" + System.nanoTime() % 1000000 + "-" + SEQ.incrementAndGet() + "@example.com";
    }

    /** A new account, logged in on the app. */
    static String newUser(String label) {
        String email = email(label);
        AppRun.registerAndLogIn(email, "secret12");
        return email;
    }

    /** My profile, opened from Home's More tab. */
    static Activity profile() {
        Activity more = AppRun.homeTab(HomeActivity.TAB_MORE);
        AppRun.idleUntil(() -> more.findViewById(R.id.more_my_profile) != null, 2000);
        return follow(more, R.id.more_my_profile, com.gartabex.android.activity.UserProfileActivity.class);
    }

    /** Taps the view and opens the screen it starts, which must be the one named. */
    static Activity follow(Activity from, int id, Class<? extends Activity> screen) {
        tap(from, id);
        Intent next = AppRun.nextStarted(from, 5000);
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return AppRun.launch(next);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Whether the field hides what is typed in it, as a password field does. */
    static boolean hides(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
    }

    /** The fields' texts joined in the order a user reads them on screen: top to bottom, then left to right. */
    static String readOnScreen(Activity a, int... ids) {
        java.util.TreeMap<Long, CharSequence> read = new java.util.TreeMap<Long, CharSequence>();
        for (int id : ids) {
            int[] at = new int[2];
            a.findViewById(id).getLocationOnScreen(at);
            read.put(at[1] * 100000L + at[0], ((TextView) a.findViewById(id)).getText());
        }
        return String.join("", read.values());
    }

    /** Waits for a shown alert dialog whose message contains the text; returns it or null. */
    static AlertDialog dialogSaying(String text) {
        AppRun.idleUntil(() -> shown() != null && String.valueOf(shadowOf(shown()).getMessage()).contains(text), 15000);
        AlertDialog d = shown();
        return d != null && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
    }

    static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppRun.idleUntil(() -> false, 100);
    }

    /** The account's state on the stub server. */
    static java.util.Map<String, Object> account(String email) {
        return AppRun.backend().account(email);
    }

    /** The page the stub server serves at the address, as a browser would fetch it. */
    static String fetch(String url) {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first link target on a page. */
    static String link(String html) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }
}
