/*
 * Hosts the group message compose screen. onCreate picks a GroupComposeFragment factory based on
 * which intent extras are present, then attaches the fragment through addFragmentIfNeeded and
 * keeps the returned instance. That stored fragment is used later by back handling and by result
 * forwarding, and both check it for null. A back press or the up arrow first returns a cancelled
 * result if a caller is waiting. Otherwise the fragment gets a chance to consume the press; if it
 * does not, the screen finishes for share intents or navigates up to its parent, then hides the
 * soft keyboard.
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
import com.gartabex.android.fragment.GroupComposeFragment;
import com.gartabex.android.util.UIUtils;
import com.gartabex.data.ContactMethod;
import com.gartabex.util.Logger;

public class GroupComposeActivity extends BaseStoreActivity {

    /**
     * Intent extra keys read in onCreate. REAL_CONTACT_METHOD holds a serialized ContactMethod,
     * while CONTACT_METHOD and CONTACT_METHOD_ADDRESS are read back as strings.
     */
    public static final String REAL_CONTACT_METHOD_BUNDLE = "com.android.gartabex.REAL_CONTACT_METHOD";
    public static final String CONTACT_METHOD_BUNDLE = "com.android.gartabex.CONTACT_METHOD";
    public static final String CONTACT_METHOD_ADDRESS_BUNDLE = "com.android.gartabex.CONTACT_METHOD_ADDRESS";

    public static final String MESSAGE_FORWARD_BUNDLE = "com.android.gartabex.FORWARD_MESSSAGE_TEXT";

    private static final String TAG = "ComposeActivity";

    private GroupComposeFragment groupComposeFragment;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that views inflate with it.
        setAppTheme();

        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");
        Logger.debug(TAG, "onCreate " + getIntent().getExtras());

        // When a relog is needed this returns before any layout or fragment is set up, leaving
        // groupComposeFragment null.
        if (isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_compose);

        // The branches are tested in order and the first match wins. For example, an intent
        // carrying both CONTACT_METHOD and MESSAGE_FORWARD takes this branch, and the forwarded
        // text is not passed on.
        if (getIntent().getSerializableExtra(CONTACT_METHOD_BUNDLE) != null){

            if (getIntent().getSerializableExtra(CONTACT_METHOD_ADDRESS_BUNDLE) == null){

                groupComposeFragment = GroupComposeFragment.newInstance(getIntent().getStringExtra(CONTACT_METHOD_BUNDLE), null);

            } else {

                groupComposeFragment = GroupComposeFragment.newInstance(getIntent().getStringExtra(CONTACT_METHOD_BUNDLE),
                        getIntent().getStringExtra(CONTACT_METHOD_ADDRESS_BUNDLE));

            }
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(MESSAGE_FORWARD_BUNDLE) &&
                getIntent().getExtras().containsKey(REAL_CONTACT_METHOD_BUNDLE)) {

            // Forwarding to a known contact needs both the forwarded text and the real contact
            // method; with only one of them, a later branch applies.
            ContactMethod contactMethod = (ContactMethod) getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE);
            Logger.debug(TAG, "contact method " + contactMethod);

            groupComposeFragment = GroupComposeFragment.newInstance(contactMethod, getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE));

        } else if (getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE) != null) {

            // Forwarded text with no contact method of either kind.
            groupComposeFragment = GroupComposeFragment.newInstance(getIntent().getStringExtra(MESSAGE_FORWARD_BUNDLE));

        } else if (getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE) != null){

            groupComposeFragment = GroupComposeFragment.newInstance((ContactMethod) getIntent().getSerializableExtra(REAL_CONTACT_METHOD_BUNDLE));

        } else {
            // With none of the recognised extras, the compose screen opens empty.
            groupComposeFragment = GroupComposeFragment.newInstance();
        }

        // The field is reassigned to the helper's return value so later calls reach that instance.
        // The fragment is tagged with ComposeFragment.TAG.
        groupComposeFragment = addFragmentIfNeeded(R.id.layout_fragment_container,
                groupComposeFragment, ComposeFragment.TAG);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Opening the compose screen clears the missed-notification state.
        gartaBexAPI.getNotificationHandler().clearMissedNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The input view can be absent, for example after the relog early return, so the null
        // check guards hiding the keyboard.
        final EditText inputEditText = (EditText) findViewById(R.id.messageInput);
        if (inputEditText != null) {
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), inputEditText, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow runs the full back logic, and the item is still passed to super afterwards.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When started for a result, the activity always ends with RESULT_CANCELED, whatever the
        // fragment's state.
        if (getCallingActivity() != null) {
            Logger.debug(TAG, "getCallingActivity()!=null");
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (groupComposeFragment == null) {
            super.onBackPressed();
        } else if (!groupComposeFragment.onBackPress()) {
            // Reached only when the fragment's onBackPress returns false, meaning it did not
            // consume the press.
            super.onBackPressed();
            // A share (ACTION_SEND) launch just finishes instead of rebuilding the parent screen.
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                finish();
            } else {
                final Intent upIntent = NavUtils.getParentActivityIntent(this);
                // The parent intent carries the same NAVIGATE extra that GroupConversationActivity
                // sends to HomeActivity.
                upIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is not part of the application's task, so
                    // create a new task
                    // with a synthesized back stack.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
                            .startActivities();
                    this.overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
                } else {
                    // This activity is part of the application's task, so simply
                    // navigate up to the hierarchical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                    this.overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
                }
            }
            // Runs on every non-consumed back path, after navigation has been started.
            UIUtils.setSoftKeyboardVisible(getApplicationContext(), findViewById(R.id.messageInput), false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result reaches the fragment before the superclass sees it.
        if (groupComposeFragment != null) {
            groupComposeFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Reports the menu as shown without adding any items.
        return true;
    }

}
