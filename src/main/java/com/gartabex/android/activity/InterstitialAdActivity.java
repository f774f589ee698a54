/*
 * Shows a full-screen ad view obtained from the ads service, finishing at once when none is
 * available. Otherwise it builds a custom action bar title, a remove-ads button and then moves the
 * ad view into the root layout. The ad view may already sit in another parent, so it is detached
 * before being added, and it is destroyed and removed in onDestroy. The remove-ads button logs an
 * analytics event, opens CreditSwapActivity and closes the ad.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.mopub.mobileads.MoPubView;
import com.gartabex.android.R;
import com.gartabex.android.view.FontableButton;
import com.gartabex.util.Logger;

import java.util.HashMap;

/**
 * An activity to display the app interstitial ad. When this activity shows, check
 * if the ad is available, if no, finish this activity immediately, otherwise, show it.
 */
public class InterstitialAdActivity extends BaseActivity {

    private static final String TAG = "InterstitialAdActivity";

    private LinearLayout rootView;
    private MoPubView moPubView;

    private View actionBarCustomView;
    private FontableButton removeAdsButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        // Returning before setContentView leaves moPubView null, so onDestroy skips destroying it.
        if (!gartaBexAPI.getAdsService().isInterstitialAvailable()) {
            Logger.debug(TAG, "no native ad available finishing activity");
            finish();
            return;
        }

        setContentView(R.layout.activity_interstitial);
        setActionBar(this);
        setupRemoveAdsButton();
        setupInterstitial();
    }

    private void setupInterstitial() {

        rootView = (LinearLayout) findViewById(R.id.root_view);

        moPubView = (MoPubView) gartaBexAPI.getAdsService().getInterstitial();

        // Adds the MoPub view to the main layout.
        if (moPubView != null) {
            // An Android view can have only one parent, and addView throws if the view is still
            // attached elsewhere.
            if (moPubView.getParent() != null) {
                ((ViewGroup)moPubView.getParent()).removeView(moPubView);
            }
            rootView.addView(moPubView);
            moPubView.setVisibility(View.VISIBLE);
        }
    }

    private void setupRemoveAdsButton() {
        removeAdsButton = (FontableButton) findViewById(R.id.interstitial_remove_ads_button);
        removeAdsButton.setText(getString(R.string.native_ad_remove_ads_button));
        removeAdsButton.setOnClickListener(view -> removeAds());
    }

    private void setActionBar(AppCompatActivity activity) {
        ((BaseActivity)activity).setHomeButtonVisibility(true, true);
        // The cast to BaseActivity holds because the only caller passes this activity.
        ActionBar actionBar = activity.getSupportActionBar();

        final float zeroDp = 0;
        // Zero elevation removes the action bar shadow above the ad.
        actionBar.setElevation(zeroDp);

        final ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent, so the layout params built above are supplied through
        // setCustomView instead.
        actionBarCustomView = inflater.inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarCustomView);

        actionBar.setCustomView(actionBarCustomView, actionBarLayoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void setActionBarTexts(View view) {
        final TextView titleTextView = (TextView) view.findViewById(R.id.actionbar_title);
        titleTextView.setText(getString(R.string.native_ad_sponsored_content));
    }

    @Override
    protected void onDestroy() {
        // Only an ad view actually attached in setupInterstitial is destroyed and removed.
        Optional.ofNullable(moPubView).ifPresent(v -> {
            moPubView.destroy();
            rootView.removeView(moPubView);
        });
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Home gets no special handling here and falls through to the superclass.
            case android.R.id.home:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeAds() {
        HashMap<String, String> analyticsData = new HashMap<>();
        // The analytics event records which screen the tap came from.
        analyticsData.put("screenname", "InterstitialAdActivity");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                .buildLogEvent("fullScreenRemoveAdsTapped", analyticsData);
        Intent creditSwap = new Intent(this, CreditSwapActivity.class);
        startActivity(creditSwap);
        // Finishing here means going back from CreditSwapActivity does not return to the ad.
        finish();
    }
}
