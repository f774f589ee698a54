/*
 * Opens a compose screen for a new conversation or for sharing text. onCreate picks one
 * ComposeFragment factory from the launch extras, attaches it, and keeps the returned instance so
 * back presses and activity results reach it. Leaving goes back to a caller waiting for a result,
 * to the sharing app for ACTION_SEND, or up to the parent activity.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.gartabex.android.R;
import com.gartabex.android.fragment.ComposeFragment;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.ContactMethod;
import com.gartabex.util.Logger;

/**
 * Activity to create a new conversation (regular messaging mode) or share a message (sharing mode)
 */
public class ComposeActivity extends BaseStoreActivity {

    private static final String TAG = "ComposeActivity";

    /**
     * Extra keys read in onCreate. CONTACT_METHOD and CONTACT_METHOD_ADDRESS are read as strings,
     * while REAL_CONTACT_METHOD carries a serialized ContactMethod.
     */
    public static final String CONTACT_METHOD_BUNDLE = "com.android.gartabex.CONTACT_METHOD";
    public static final String REAL_CONTACT_METHOD_BUNDLE = "com.android.gartabex.REAL_CONTACT_METHOD";
    public static final String CONTACT_METHOD_ADDRESS_BUNDLE = "com.android.gartabex.CONTACT_METHOD_ADDRESS";
    public static final String MESSAGE_FORWARD_BUNDLE = "com.android.gartabex.FORWARD_MESSSAGE_TEXT";


    private ComposeFragment composeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAppTheme();
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        Logger.debug(TAG, "onCreate " + getIntent().getExtras());

        // Returns before any layout or fragment is set, leaving composeFragment null;
        // onBackPressed then falls to the default behaviour.
        if(isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_compose);

        // Branches are tried in order and the first match wins. For example, an intent with both
        // forward text and a ContactMethod but no CONTACT_METHOD string takes the second branch,
        // while forward text alone takes the third.
        if (getIntent().getSerializableExtra(CONTACT_METHOD_BUNDLE) != null) {
            if (getIntent().getSerializableExtra(CONTACT_METHOD_ADDRESS_BUNDLE) == null) {
                composeFragment = ComposeFragment.newInstance(getIntent().getStringExtra(CONTACT_METHOD_BUNDLE), null);
            } else {
                composeFragment = ComposeFragment.newInstance(getIntent().getStringExtra(CONTACT_METHOD_BUNDLE),
                        getIntent().getStringExtra(CONTACT_METHOD_ADDRESS_BUNDLE));
            }

        } else if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey(MESSAGE_FORWARD_BUNDLE)) && (getIntent().getExtras().containsKey(REAL_CONTACT_METHOD_BUNDLE))) {
                // contact method with a prefilled message for the messageInput
                ContactMethod contactMethod = (ContactMethod)getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE);
                Logger.debug(TAG, "contact method " + contactMethod);
                composeFragment = ComposeFragment.newInstance(contactMethod, getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE));

        } else if (getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE) != null) {

            composeFragment = ComposeFragment.newInstance(getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE));

        } else if (getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE) != null) {

            ContactMethod contactMethod = (ContactMethod)getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE);

            composeFragment = ComposeFragment.newInstance(contactMethod);
        } else {
            composeFragment = ComposeFragment.newInstance();
        }

        // Keeps the instance addFragmentIfNeeded returns rather than the one just built, since
        // later back and result calls are routed through composeFragment.
        composeFragment = addFragmentIfNeeded(R.id.layout_fragment_container, composeFragment, ComposeFragment.TAG);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Asks the notification handler to clear missed notifications each time the screen is
        // created.
        gartaBexAPI.getNotificationHandler().clearMissedNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //the keyboard is dismissed in order to avoid weird spaces in layout
        EditText messageInputLayout = (EditText) findViewById(R.id.messageInput);
        // The input can be absent when onCreate returned early without setting the layout.
        if(messageInputLayout != null) {
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), messageInputLayout, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up runs the same back logic, then still falls through to super.onOptionsItemSelected.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When started for a result, the caller receives RESULT_CANCELED and no up navigation
        // happens.
        if (getCallingActivity() != null) {
            Logger.debug(TAG, "getCallingActivity()!=null");
            setResult(Activity.RESULT_CANCELED);
            finish();

        } else if (composeFragment == null) {
            super.onBackPressed();

        } else if (!composeFragment.onBackPress()) {
            super.onBackPressed();

            String action = getIntent().getAction();
            // Share intents just finish, so control goes back to the sending app.
            if(Intent.ACTION_SEND.equals(action)) {
                finish();

            } else {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // The parent is reached with NAVIGATE=1. shouldUpRecreateTask decides whether a
                // fresh back stack must be built, as when this activity runs in another app's
                // task.
                upIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                    overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                    overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
                }
            }

            // Hides the soft keyboard once navigation has started.
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), findViewById(R.id.messageInput), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the fragment before the base handling; this is skipped when onCreate
        // returned early.
        if (composeFragment!=null) {
            composeFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
