/*
 * newInstance packs a title resource id and a URL into the fragment's arguments. onCreateView
 * reads them back and builds a WebView with JavaScript on, loading the URL only when it is
 * present. It then shows the host's home button and sets the action bar title from the resource.
 */
package com.gartabex.android.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartabex.android.activity.BaseActivity;

/**
 * Shows a web page inside the app, titled with a string resource.
 */
public class WebFragment extends BaseFragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";

    public static WebFragment newInstance(int titleResId, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString(ARG_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
        ((BaseActivity) getActivity()).setHomeButtonVisibility(true, true);
        // The host must be both a BaseActivity and an AppCompatActivity, or these casts throw.
        // getArguments() is non-null only when the fragment was built through newInstance.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getArguments().getInt(ARG_TITLE));
        }
        return webView;
    }
}
