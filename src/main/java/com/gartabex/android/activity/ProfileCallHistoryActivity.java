/*
 * Shows the call history with one other party by hosting a call-history fragment, and preloads a
 * full-screen interstitial ad. onCreate reads the party's address and conversation id from the
 * launching intent's extras and hands them to the fragment. Back presses and the up button follow
 * the same routing: they go to the interstitial screen only when the intent carries the
 * BUNDLE_NAVIGATION flag and the ads service reports an interstitial is available. In every other
 * case they return to the home screen's calls tab and finish this activity.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.gartabex.android.R;
import com.gartabex.android.fragment.UserCallHistoryFragment;
import com.gartabex.util.Logger;

public class ProfileCallHistoryActivity extends BaseActivity {

    private static final String TAG = "ProfileCallHistoryActivity";

    /**
     * Filled from the "otherPartyAddress" extra and passed to the fragment with conversationId; if
     * the intent has no extras, both keep their initial values.
     */
    private String otherPartyAddress = "";

    private String conversationId = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        setAppTheme();

        super.onCreate(savedInstanceState);

        // When a relog is needed, onCreate stops here, so this instance sets up no layout, no
        // fragment and no ad load.
        if (isRelogNeeded()) {
            return;
        }

        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            otherPartyAddress = arguments.getString("otherPartyAddress");
            conversationId = arguments.getString("conversationId");
        }

        setContentView(R.layout.activity_profile_call_history);

        addFragmentIfNeeded(R.id.layout_profile_fragment_container, UserCallHistoryFragment.getInstance(otherPartyAddress, conversationId), "UserCallHistoryFragment");

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // add FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            Resources res = getResources();
            window.setStatusBarColor(res.getColor(R.color.radio_button_unselected_color));
        }

        //load fullscreen ads
        com.gartabex.android.ads.AdCookie adCookie = new com.gartabex.android.ads.AdCookie(getApplicationContext(), getString(R.string.mopub_medium_ad_full_screen_id), null);
        // The ad is loaded this early so that an interstitial may be ready by the time the user
        // navigates away.
        gartaBexAPI.getAdsService().loadInterstitial(adCookie);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");

        if (getIntent() != null &&
                getIntent().getBooleanExtra("com.gartabex.android.activity.BUNDLE_NAVIGATION", false)) {
            if (gartaBexAPI.getAdsService().isInterstitialAvailable()) {
                navigateInterstitialScreen();
            } else {
                navigateHomeScreen();
            }
        } else {
            navigateHomeScreen();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // Counted only for the up button; a back press takes the same routes without
            // incrementing it.
            gartaBexAPI.getAdsService().increaseConversationViewed();

            if (getIntent() != null &&
                    getIntent().getBooleanExtra("com.gartabex.android.activity.BUNDLE_NAVIGATION", false)) {
                if (gartaBexAPI.getAdsService().isInterstitialAvailable()) {
                    navigateInterstitialScreen();
                } else {
                    navigateHomeScreen();
                }
            } else {
                navigateHomeScreen();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    private void navigateInterstitialScreen() {
        Intent resultIntent = new Intent(this, InterstitialAdActivity.class);
        // Rebuilds the parent stack declared for InterstitialAdActivity beneath it; unlike the
        // home route, this activity is not finished here.
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(resultIntent)
                .startActivities();
    }

    private void navigateHomeScreen() {
        Intent mainIntent = new Intent(this, HomeActivity.class);
        // 2 selects the calls tab on the home screen
        mainIntent.putExtra("com.android.gartabex.NAVIGATE", 2);
        // CLEAR_TOP reuses a HomeActivity already in the task and removes the activities above it
        // instead of stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        finish();

        // Called after startActivity and finish, so the close slide animations replace the default
        // transition.
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }
}
