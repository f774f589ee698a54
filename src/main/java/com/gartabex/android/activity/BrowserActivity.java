package com.gartabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartabex.android.R;
import com.gartabex.util.Logger;

import java.io.File;

/**
 * This class overrides the webViewClient shouldOverrideUrlLoading method to capture the authenticating tokens.
 */
public class BrowserActivity extends BaseActivity {

    private static final String TAG = "BrowserActivity";
    private static final String DEBUG_TAG = "BrowserActivity";
    private WebView browserWebView;
    private boolean isFaceBookLogin = false;

    public static final String INTENT_AUTHENTICATION_URL = "com.gartabex.android.AUTHENTICATION_URL";

    /**
     * bindUIElements must run before setUpWebView and handleIntent, because both dereference
     * browserWebView, which is null until it is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setUpActionBar();
        bindUIElements();
        setUpWebView();
        handleIntent(getIntent());
    }

    private void setUpActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle("Login");
    }

    /**
     * Without the extra nothing is loaded, and the screen stays blank until Back returns
     * RESULT_CANCELED.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra(INTENT_AUTHENTICATION_URL)) {
            String authenicationURL = intent.getStringExtra(INTENT_AUTHENTICATION_URL);
            browserWebView.loadUrl(authenicationURL);
        }
    }

    /**
     * All cookies are dropped on every creation, so each login starts with no earlier session;
     * form data and passwords are not stored.
     */
    private void setUpWebView() {
        browserWebView.getSettings().setJavaScriptEnabled(true);
        browserWebView.getSettings().setDomStorageEnabled(true);
        browserWebView.setWebViewClient(new GartaBexWebViewClient());
        WebSettings webSettings = browserWebView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    private void bindUIElements() {
        browserWebView = (WebView) findViewById(R.id.browser_webView);
    }

    /**
     * Back always reports RESULT_CANCELED and finishes; it never steps back through the WebView
     * history.
     */
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Class that overrides the shouldOverrideUrlLoading and captures the OAuth code and provider
     * from the redirect url loaded in the webview
     */
    private class GartaBexWebViewClient extends WebViewClient {

        /**
         * A redirect that starts with the user service's Facebook URL ends the activity with
         * RESULT_OK. Its "code" and "oauth_provider" query values go back as the
         * com.gartabex.android.code and com.gartabex.android.provider extras, and either is null
         * if the URL lacks it. Returning true keeps the WebView from loading that URL; false lets
         * every other URL load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "shouldOverrideUrlLoading " + url);

            if (url.startsWith(gartaBexAPI.getUserService().getFacebookUrl())) {
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                String oauth_provider = uri.getQueryParameter("oauth_provider");
                Intent data = new Intent();
                data.putExtra("com.gartabex.android.code", code);
                data.putExtra("com.gartabex.android.provider", oauth_provider);
                setResult(Activity.RESULT_OK, data);
                finish();

                return true;
            }
            if (url.startsWith(gartaBexAPI.getUserService().getFacebookUrl())) {
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                String oauth_provider = uri.getQueryParameter("oauth_provider");
                Intent data = new Intent();
                data.putExtra("com.gartabex.android.code", code);
                data.putExtra("com.gartabex.android.provider", oauth_provider);
                setResult(Activity.RESULT_OK, data);
                finish();
                return true;

            }
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "GartaBexWebViewClient.onPageStarted()");
        }

        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "GartaBexViewClient.onPageFinished()");

            Logger.debug(TAG, "url  " + url);
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

        }
    }

    /**
     * Deletes everything under dir, but not dir itself, and returns how many files and directories
     * were removed. A null dir or a non-directory gives 0. Example: a.txt plus sub/b.txt gives 3.
     * An exception is logged and stops the walk, and the count reached so far is returned.
     */
    static int clearCacheFolder(final File dir) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child);
                    }
                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            }
            catch(Exception e) {
                Log.e(DEBUG_TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

}
