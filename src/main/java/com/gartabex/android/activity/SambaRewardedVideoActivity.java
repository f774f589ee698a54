/*
 * Opens a landscape web view on the URL passed in the launching intent, and closes itself once the
 * page navigates to the end-card URL.
 */
package com.gartabex.android.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

public class SambaRewardedVideoActivity extends BaseActivity {

    private static String TAG = SambaRewardedVideoActivity.class.getSimpleName();

    private static final String END_CARD_URL = "http://publishers.sambanetworks.com/close";
    public static final String KEY_INTENT_AD_GRID_URL = "";

    private String requestAdGridUrl;
    private WebView webView;

    private WebViewClient webViewClient = new WebViewClient() {

        // An end-card match, ignoring case, finishes the activity and returns true; any other URL
        // is loaded explicitly into the same view before returning false.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "shouldOverrideUrlLoading " + url);

            if (END_CARD_URL.equalsIgnoreCase(url)) {
                finish();
                return true;
            }

            view.loadUrl(url);

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_samba_rewarded_video);
        // Null when the intent lacks the extra.
        requestAdGridUrl = getIntent().getStringExtra(KEY_INTENT_AD_GRID_URL);
        Logger.debug(TAG, "requestAdGridUrl: " + requestAdGridUrl);
        setupWebView();
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.view_web);
        webView.setWebViewClient(webViewClient);

        // DOM storage and JavaScript are turned on before the first load, so the loaded page
        // starts with them.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(requestAdGridUrl);
    }
}
