/*
 * Shows one conversation named by an intent extra. Leaving goes home, or to an interstitial when
 * the launch came from a push notification and an ad is ready. The static conversationId and
 * isActive are set on resume and cleared in onPause, so other code can tell which conversation is
 * on screen. Start and stop report an app-indexing view action, and activity results are reposted
 * to the fragment.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.gartabex.android.R;
import com.gartabex.android.ads.AdCookie;
import com.gartabex.android.fragment.ConversationFragment;
import com.gartabex.android.util.UIUtils;
import com.gartabex.util.Logger;

import java.util.Locale;

public class ConversationActivity extends BaseStoreActivity {
    private static final String TAG = "com.gartabex.android.activity"; // the prefix of the extras its callers put

    /**
     * Navigation through push notification key
     */
    public static final String BUNDLE_NAVIGATION = TAG + ".BUNDLE_NAVIGATION";
    public static final String BUNDLE_CONVERSATION_ID = TAG + ".BUNDLE_CONVERSATION_ID";
    public static final String BUNDLE_NAVIGATE_MESSAGE_ID = TAG + ".BUNDLE_NAVIGATE_MESSAGE_ID";
    public static final String BUNDLE_FAILED_NPTN_DISPLAY_STRING = TAG + ".BUNDLE_FAILED_NPTN_DISPLAY_STRING";
    public static final String BUNDLE_IS_TYPING = TAG + ".BUNDLE_IS_TYPING";
    /**
     * Shared static state: set in onCreate and onResume, and reset to empty in onPause.
     */
    public static String conversationId = "";
    public static boolean isActive = false;

    /**
     * Conversation fragment instance
     */
    private ConversationFragment conversationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);

        //this happens only if the user is unauthenticated
        if(isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_conversation);
        setWindowContentOverlayCompat();

        // The id arrives as a serializable extra and is cast to String; a missing extra gives
        // null.
        conversationId = (String) getIntent().getSerializableExtra(BUNDLE_CONVERSATION_ID);
        boolean isTyping = getIntent().getBooleanExtra(BUNDLE_IS_TYPING, false);
        String failedNPNTString = getIntent().getStringExtra(BUNDLE_FAILED_NPTN_DISPLAY_STRING);
        String navigateToMessageId = getIntent().getStringExtra(BUNDLE_NAVIGATE_MESSAGE_ID);

        boolean fromPush = getIntent().getBooleanExtra(BUNDLE_NAVIGATION, false);

        // Passes the id, typing flag, failed display string and target message id to the fragment,
        // then keeps the instance actually attached.
        conversationFragment = ConversationFragment.newInstance(conversationId, isTyping, failedNPNTString, navigateToMessageId);
        conversationFragment = addFragmentIfNeeded(R.id.layout_conversation_fragment_container, conversationFragment, ConversationFragment.TAG);

        // Preloads a full-screen interstitial so one may be ready when leaving after a push
        // launch.
        AdCookie adCookie = new AdCookie(getApplicationContext(), getString(R.string.mopub_medium_ad_full_screen_id), null);
        gartaBexAPI.getAdsService().loadInterstitial(adCookie);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;
        // Read again on each resume because onPause blanks the static id.
        conversationId = (String) getIntent().getSerializableExtra(BUNDLE_CONVERSATION_ID);

        // Removes the notification for this conversation; this is skipped for a null or empty id.
        if(!TextUtils.isEmpty(conversationId)) {
            gartaBexAPI.getNotificationHandler().removeNotification(conversationId);
        }

        gartaBexAPI.getNotificationHandler().clearMissedNotifications();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // App indexing errors are logged, not thrown; getAction can also return null.
        try {
            FirebaseUserActions.getInstance().start(getAction());

        } catch (RuntimeException e) {
            Logger.error("ConversationActivity", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActive = false;
        conversationId = "";

        //The keyboard is dismissed in order to avoid weird spaces in layout
        EditText messageInputLayout = (EditText) findViewById(R.id.messageInput);
        if(messageInputLayout != null) {
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), messageInputLayout, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            FirebaseUserActions.getInstance().end(getAction());

        } catch (Exception e) {
            Logger.error("ConversationActivity:", e);
        }
    }

    /**
     * Try to build action for App Indexing
     */
    private Action getAction() {
        try {
            return new Action.Builder(Action.Builder.VIEW_ACTION)
                    .setObject("View Conversation", String.format(Locale.US, "np://conversation/%s", getIntent().getSerializableExtra(BUNDLE_CONVERSATION_ID)))
                    .build();

        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // Counts one viewed conversation each time Up is pressed, before choosing where to go.
            gartaBexAPI.getAdsService().increaseConversationViewed();

            // this should only used if we've arrived here from a Push Notification
            if (getIntent()!=null && getIntent().getBooleanExtra(BUNDLE_NAVIGATION, false)) {
                // Push launches show an interstitial when the ads service has one ready; every
                // other case goes home.
                if (gartaBexAPI.getAdsService().isInterstitialAvailable()) {
                    navigateInterstitialScreen();
                } else {
                   navigateHomeScreen();
                }

            } else {
                navigateHomeScreen();
            }
        }
        // Still returns the base result, even after navigating away.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load interstitial page
     */
    private void navigateInterstitialScreen() {
        // Adds the interstitial's declared parent stack beneath it, so back from the ad returns
        // through those parents.
        Intent intent = new Intent(this, InterstitialAdActivity.class);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
    }

    /**
     * Navigate to the home screen
     */
    private void navigateHomeScreen() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP brings an existing HomeActivity in the task forward and closes those above it.
        // NAVIGATE=1 is passed along, and this screen then finishes with the slide-close
        // animation.
        intent.putExtra("com.android.gartabex.NAVIGATE", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
    }

    @Override
    public void onBackPressed() {
        // Leaves only when the fragment does not consume back. The destination follows the same
        // push and interstitial rule as Up, but no view is counted.
        if (!conversationFragment.onBackPress()) {

            //this should only used if we've arrived here from a Push Notification
            if (getIntent()!=null && getIntent().getBooleanExtra(BUNDLE_NAVIGATION, false)) {
                if (gartaBexAPI.getAdsService().isInterstitialAvailable()) {
                    navigateInterstitialScreen();
                } else {
                    navigateHomeScreen();
                }

            } else {
                navigateHomeScreen();
            }
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (conversationFragment != null) {
            // The fragment call is posted to the main looper, so it runs after this method and
            // super.onActivityResult have returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    conversationFragment.onActivityResult(requestCode, resultCode, data);
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
