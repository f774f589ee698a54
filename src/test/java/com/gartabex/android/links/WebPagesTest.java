package com.gartabex.android.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.LearnMoreActivity;
import com.gartabex.android.activity.MoreActivity;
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

/** Learn More's pages and the rate dialog load the pages their settings name (the Gartabex Go web view: MvnoTest). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Test
    public void webPagesLoadFromSettings() throws Exception {
        AppRun.registerAndLogIn("web@settings.test", "secret123");
        String server = System.getProperty("gartabex.server.url");

        Activity learnMore = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LearnMoreActivity.class));
        learnMore.findViewById(R.id.textview_about).performClick();
        Intent page = AppRun.nextStarted(learnMore, 2000);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        String about = shadowOf(webView(AppRun.launch(page))).getLastLoadedUrl();
        assertEquals(server + "/about", about);
        assertTrue(fetch(about).contains("about"));

        FragmentActivity host = (FragmentActivity) AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        RateFragmentDialog rate = RateFragmentDialog.newInstance(RateFragmentDialog.MESSAGE_SCREEN_NAME);
        rate.show(host.getSupportFragmentManager(), "rate");
        AppRun.idleUntil(() -> rate.getDialog() != null && rate.getDialog().isShowing(), 2000);
        WebView rateView = AppRun.find(rate.getDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(rateView).getLastLoadedUrl().endsWith("screenname=" + RateFragmentDialog.MESSAGE_SCREEN_NAME));
        shadowOf(rateView).getWebViewClient().shouldOverrideUrlLoading(rateView, "np://RateUsClose");
        AppRun.idleUntil(() -> rate.getDialog() == null || !rate.getDialog().isShowing(), 2000);
        assertFalse(rate.isAdded());
    }

    private static WebView webView(Activity activity) {
        return AppRun.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** What a browser gets for the address: the stub server's page. */
    public static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
