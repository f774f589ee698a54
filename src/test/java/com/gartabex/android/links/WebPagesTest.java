package com.gartabex.android.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.fragment.RateFragmentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Learn More's pages (Home's More tab) and the rate dialog (Home after ten messages sent) load the pages their settings name (the Gartabex Go web view: MvnoTest). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Test
    public void webPagesLoadFromSettings() throws Exception {
        AppRun.registerAndLogIn("web@settings.test", "secret123");
        // Base address from the system property; the loaded URL must equal it plus "/about"
        // exactly.
        String server = System.getProperty("gartabex.server.url");

        Activity learnMore = AppRun.moreRow(R.id.more_learn_more);
        learnMore.findViewById(R.id.textview_about).performClick();
        Intent page = AppRun.nextStarted(learnMore, 2000);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The web view is found inside WebActivity's window, and its shadow reports the last URL
        // the view was asked to load.
        String about = shadowOf(webView(AppRun.launch(page))).getLastLoadedUrl();
        assertEquals(server + "/about", about);
        // Beyond the URL being right, the page must also be served, which fetching it confirms.
        assertTrue(fetch(about).contains("about"));

        // Ten messages sent: Home, shown again, asks for a rating.
        for (int i = 0; i < 10; i++) {
            // Each call records one sent message, and ten of them are what make Home ask for a
            // rating.
            AppRun.api().getStorage().increaseSuccessfulMessage();
        }
        FragmentActivity home = (FragmentActivity) AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // A one-element array lets the lambda store the dialog it finds, because captured locals
        // must be effectively final.
        RateFragmentDialog[] shown = new RateFragmentDialog[1];
        // The fragment is added and shown after Home starts, so both its presence and its dialog's
        // showing state are polled for up to 2000 ms.
        assertTrue(AppRun.idleUntil(() -> (shown[0] = rateDialog(home)) != null && shown[0].getDialog() != null
                && shown[0].getDialog().isShowing(), 2000));
        RateFragmentDialog rate = shown[0];
        WebView rateView = AppRun.find(rate.getDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(rateView).getLastLoadedUrl().endsWith("screenname=" + RateFragmentDialog.MESSAGE_SCREEN_NAME));
        // The close link is handed to the dialog's WebViewClient as if the page had navigated to
        // it.
        shadowOf(rateView).getWebViewClient().shouldOverrideUrlLoading(rateView, "np://RateUsClose");
        AppRun.idleUntil(() -> rate.getDialog() == null || !rate.getDialog().isShowing(), 2000);
        // Closing must remove the fragment, not merely hide its dialog.
        assertFalse(rate.isAdded());
    }

    /**
     * Returns the first RateFragmentDialog among Home's fragments, or null while none has been
     * added.
     */
    private static RateFragmentDialog rateDialog(FragmentActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateFragmentDialog) {
                return (RateFragmentDialog) f;
            }
        }
        return null;
    }

    private static WebView webView(Activity activity) {
        return AppRun.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** What a browser gets for the address: the stub server's page. */
    public static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, connection.getResponseCode());
        // The "\\A" delimiter makes next() return the whole body as a single token, after the
        // status has been checked as 200; an empty body would make next() throw
        // NoSuchElementException.
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
