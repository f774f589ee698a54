/*
 * Shows a rating page in a WebView inside a dialog and watches its navigation. The page URL is
 * built from the user's locale and the screen name passed in the arguments. Two URLs are handled
 * in the app: a custom close URL dismisses the dialog, and a store page for this app is rewritten
 * into a store app intent before the dialog closes. The host, parent fragment first and then
 * activity, must implement the dialog callback interface or attaching fails.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

/**
 * This Fragment loads in a webview the rate us pages
 *
 */
public class RateFragmentDialog extends GartaBexCustomDialogFragment {
    /**
     * Argument key that indicates the screen that sent the rate us dialog
     */
    private static final String SCREEN_NAME = "con.gartabex.android.SCREEN_NAME";
    /**
     * Screen names callers may pass to newInstance; each ends up in the screenname parameter of
     * the rating page URL.
     */
    public static final String MESSAGE_SCREEN_NAME = "messages";
    public static final String CALLS_SCREEN_NAME = "call";
    private static final String TAG = "RateFragmentDialog";
    private static final String CLOSE_URL = "np://RateUsClose";

    /**
     * Format with two %s slots, filled in order with the user's locale and the screen name.
     */
    private static final String RATE_URL = "https://vendor.example/in-app/rate.php?locale=%s&screenname=%s";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    private GartaBexAPI gartaBexApi;

    private GartaBexCustomDialogFragmentInterface dialogCoordinator;

    public static RateFragmentDialog newInstance(String screenName) {
        RateFragmentDialog rateFragmentDialog = new RateFragmentDialog();
        // Supply screen name as an argument.
        Bundle args = new Bundle();
        args.putString(SCREEN_NAME, screenName);
        rateFragmentDialog.setArguments(args);
        return rateFragmentDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A parent fragment is preferred over the activity; if neither implements the interface,
        // attaching throws, so the dialog cannot be shown from such a host.
        if (getParentFragment() instanceof GartaBexCustomDialogFragmentInterface) {
            dialogCoordinator = (GartaBexCustomDialogFragmentInterface) getParentFragment();
        } else if (activity instanceof GartaBexCustomDialogFragmentInterface) {
            dialogCoordinator = (GartaBexCustomDialogFragmentInterface) activity;
        } else {
            throw new ClassCastException("Parent container must implement GartaBexCustomDialogFragmentInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application object to be a GartaBexApplication.
        gartaBexApi = ((GartaBexApplication) getActivity().getApplication()).getGartaBexAPI();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final WebView wv = new WebView(getActivity());
        wv.getSettings().setJavaScriptEnabled(true);
        // Needs a logged-in user, since the locale comes from getLoggedInUser(), and an argument
        // bundle, which newInstance provides.
        wv.loadUrl(String.format(RATE_URL, gartaBexApi.getUserService().getLoggedInUser().getLocale(), getArguments().getString(SCREEN_NAME)));
        builder.setView(wv);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String closeSubstring = CLOSE_URL;
                // Matches the close URL ignoring case and consumes the navigation so the WebView
                // never tries to load the custom scheme.
                if (url.equalsIgnoreCase(closeSubstring)) {
                    dismissAllowingStateLoss();
                    return true;
                } else if (url.startsWith(STORE_URL)
                        && url.contains(wv.getContext().getPackageName())) {
                    try {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri storeUri = Uri.parse(url);
                        // Takes the id query parameter from the store link and builds the matching
                        // market URI.
                        String appId = storeUri.getQueryParameter("id");
                        intent.setData(Uri.parse("market://details?id=" + appId));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If no app can handle the market URI the error is logged, and the
                            // dialog is still dismissed below.
                            Logger.error(TAG, e);
                        }
                        dismissAllowingStateLoss();
                        return true;
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                        // On any other failure the link is not consumed, so the WebView loads it
                        // normally.
                        return false;
                    }

                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        return builder.create();
    }

}
