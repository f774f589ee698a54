/*
 * Shows a dialog holding a WebView that loads a captcha page whose URL comes from the config
 * service, and watches where that page navigates. When the page navigates to the validate URL
 * followed by "?", the dialog reads the token query parameter and passes any non-empty value to
 * the coordinator as a positive click. The dialog closes whether or not a token was found. The
 * coordinator is resolved in onAttach and the API in onCreate, and onCreateDialog and its WebView
 * callbacks need both.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartabexCustomRecaptchaDialogInterface;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

public class RecaptchaFragmentDialog extends GartaBexCustomDialogFragment {

    private final String TAG = RecaptchaFragmentDialog.class.getSimpleName();
    /**
     * Receives the token; a parent fragment that implements the interface takes precedence over
     * the activity.
     */
    protected GartabexCustomRecaptchaDialogInterface dialogCoordinator;
    private GartaBexAPI gartaBexApi;

    /**
     * Arguments are set to an empty Bundle so that getArguments() is non-null from the start.
     */
    public static RecaptchaFragmentDialog newInstance() {
        RecaptchaFragmentDialog recaptchaFragmentDialog = new RecaptchaFragmentDialog();
        recaptchaFragmentDialog.setArguments(new Bundle());
        return recaptchaFragmentDialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment is checked before the activity, so a dialog nested in a fragment
        // reports there. When neither implements the interface, attaching fails at once instead of
        // failing later at the callback.
        if (getParentFragment() instanceof GartabexCustomRecaptchaDialogInterface) {
            dialogCoordinator = (GartabexCustomRecaptchaDialogInterface) getParentFragment();
        } else if (activity instanceof GartabexCustomRecaptchaDialogInterface) {
            dialogCoordinator = (GartabexCustomRecaptchaDialogInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement GartabexCustomRecaptchaDialogInterface");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be GartaBexApplication; the API it yields is
        // read again inside the WebView callback.
        gartaBexApi = ((GartaBexApplication) getActivity().getApplication()).getGartaBexAPI();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final WebView webView = new WebView(getActivity());
        // Scripts on the loaded page run only with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        builder.setView(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.loadUrl(gartaBexApi.getFirebaseConfigService().getWebLinkRecaptcha());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger.debug(TAG, "shouldOverrideUrlLoading " + url);
                // The URL must start with the validate URL immediately followed by "?". For
                // example, "<validate>?token=abc" matches, while "<validate>" alone or
                // "<validate>/x" does not. Returning true stops the WebView from loading the
                // validate page itself.
                if (url.startsWith(gartaBexApi.getFirebaseConfigService().getWebLinkRecaptchaValidate() + "?")) {
                    Uri uri = Uri.parse(url);
                    String token = uri.getQueryParameter("token");
                    // A missing or empty token skips the callback, but the dialog below is still
                    // dismissed.
                    if (!TextUtils.isEmpty(token)) {
                        Logger.debug(TAG, "token grabbed " + token);
                        dialogCoordinator.onPositiveOrNeutralClicked(RecaptchaFragmentDialog.this, DialogInterface.BUTTON_POSITIVE, token);
                    }
                    // dismissAllowingStateLoss is used because navigation can finish after the
                    // host has saved its state, where a plain dismiss() would throw.
                    dismissAllowingStateLoss();
                    return true;
                }
                // Any other URL is left to the default WebView handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                // This only logs each request and then keeps the default behaviour.
                Logger.debug(TAG, "shouldInterceptRequest " + url);
                return super.shouldInterceptRequest(view, url);
            }

        });
        return builder.create();
    }
}
