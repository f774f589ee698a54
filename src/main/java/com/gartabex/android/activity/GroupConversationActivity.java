/*
 * Hosts a single conversation's fragment, built from the conversation id, the typing flag and the
 * failed display string passed as extras. The static isActive and conversationId publish whether a
 * conversation screen is in the foreground and which one it is. They are set in onResume and reset
 * in onPause. Each resume also removes that conversation's notification. Leaving through the up
 * arrow, or through a back press the fragment does not consume, increments the ads service's
 * conversation-viewed count and brings HomeActivity forward with CLEAR_TOP.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;

import com.gartabex.android.R;
import com.gartabex.android.fragment.GroupConversationFragment;
import com.gartabex.android.util.UIUtils;
import com.gartabex.util.Logger;

/**
 * This class will create, handle and destroy a particular Conversation Fragment UI
 */
public class GroupConversationActivity extends BaseStoreActivity {

    public static final String BUNDLE_CONVERSATION_ID = "com.gartabex.android.activity.BUNDLE_CONVERSATION_ID";
    public static final String BUNDLE_IS_TYPING = "com.gartabex.android.activity.BUNDLE_IS_TYPING";
    public static final String BUNDLE_FAILED_NPTN_DISPLAY_STRING = "com.gartabex.android.activity.BUNDLE_FAILED_NPTN_DISPLAY_STRING";
    private static String TAG = "GroupConversationActivity";
    private GroupConversationFragment groupConversationFragment;
    /**
     * These statics are shared by every instance, so they reflect whichever instance last resumed
     * or paused.
     */
    public static boolean isActive = false;
    public static String conversationId = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        setAppTheme();

        super.onCreate(savedInstanceState);

        if (isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_conversation);

        setWindowContentOverlayCompat();

        // Set here as well as in onResume, so the fragment is created with the id from the
        // launching intent.
        conversationId = (String) getIntent().getSerializableExtra(BUNDLE_CONVERSATION_ID);
        boolean isTyping = getIntent().getBooleanExtra(BUNDLE_IS_TYPING, false);
        String failedDisplayString = getIntent().getStringExtra(BUNDLE_FAILED_NPTN_DISPLAY_STRING);
        groupConversationFragment = GroupConversationFragment.newInstance(conversationId, isTyping, failedDisplayString);

        // The field keeps the instance returned by the helper, which is the one back handling and
        // results are sent to.
        groupConversationFragment =
                addFragmentIfNeeded(R.id.layout_conversation_fragment_container,
                        groupConversationFragment, GroupConversationFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Re-read from the intent on each resume because onPause blanks it. A null or empty id
        // skips removing the notification.
        conversationId = (String) getIntent().getSerializableExtra(BUNDLE_CONVERSATION_ID);
        if (!TextUtils.isEmpty(conversationId)) {
            gartaBexAPI.getNotificationHandler().removeNotification(conversationId);
        }

        gartaBexAPI.getNotificationHandler().clearMissedNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // Reset to an empty string rather than null, matching the initial value.
        conversationId = "";

        final EditText inputEditText = (EditText) findViewById(R.id.messageInput);
        if (inputEditText != null) {
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), inputEditText, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Each up navigation counts as one viewed conversation for the ads service before the
            // screen leaves.
            gartaBexAPI.getAdsService().increaseConversationViewed();
            final Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("com.android.gartabex.NAVIGATE", 1);
            // CLEAR_TOP brings an existing HomeActivity forward and closes the activities above
            // it, and finish then ends this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back. The home navigation below runs only
        // if it returns false.
        if (!groupConversationFragment.onBackPress()) {
            super.onBackPressed();
            gartaBexAPI.getAdsService().increaseConversationViewed();
            final Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("com.android.gartabex.NAVIGATE", 1);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

            overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
        }
    }

    /**
     * Forwards the result to the conversation fragment on the main thread.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Logger.debug(TAG, "onActivityResult(final int requestCode, final int resultCode, final Intent data)");

        if (groupConversationFragment != null) {

           // Posting to the main looper delays delivery, so the fragment receives the result after
           // this method, and super.onActivityResult, have returned.
           final Handler mainHandler = new Handler(Looper.getMainLooper());

             mainHandler.post(new Runnable() {

                @Override
                 public void run() {
                     groupConversationFragment.onActivityResult(requestCode, resultCode, data);
                 }
             });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
