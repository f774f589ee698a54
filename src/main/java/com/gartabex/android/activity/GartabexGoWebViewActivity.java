/*
 * Shows a web page in an embedded WebView. The caller passes the URL and an optional
 * string-resource title as intent extras under the two keys below, and the activity closes itself
 * at once when no URL is given. Links tapped inside the page load in the same WebView, and the
 * action bar shows the title as a custom view that closes the screen when tapped.
 */
package com.gartabex.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gartabex.android.R;

public class GartabexGoWebViewActivity extends BaseActivity {

    /**
     * Intent extra key for the URL string; onCreate finishes the activity when it is absent.
     */
    public static final String GARTABEX_WEB_URL =
            "com.android.gartabex.GARTABEX_WEB_URL";

    /**
     * Intent extra key for an int string-resource id used as the title; it is read with getInt, so
     * a missing key falls back to R.string.nextplusgo.
     */
    public static final String GARTABEX_WEB_URL_TITLE =
            "com.android.gartabex.GARTABEX_WEB_URL_TITLE";

    private WebView webView;
    /**
     * Returning true after loading the URL itself keeps every followed link inside this WebView
     * instead of handing it to another app.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // under it.
        setAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gartabex_go_webview);
        webView = (WebView) findViewById(R.id.gartabex_go_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setWebChromeClient(new WebChromeClient() {});
        webView.setWebViewClient(webViewClient);
        // Finishing and returning here also skips setActionBar, which reads the extras again and
        // relies on them being present.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(GARTABEX_WEB_URL)) {
            final String url = getIntent().getExtras().getString(GARTABEX_WEB_URL);
            webView.loadUrl(url);
        } else {
            finish();
            return;
        }
        setActionBar();
    }

    private void setActionBar() {
        setHomeButtonVisibility(true, true);

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);

        View actionBarView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionBar.setCustomView(actionBarView, layoutParams);
        actionBar.setElevation(0.0f);

        TextView textViewTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        textViewTitle.setText(getString(getIntent().getExtras().getInt(GARTABEX_WEB_URL_TITLE, R.string.nextplusgo)));

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
