/*
 * Drives a block and unblock confirmation flow in a fragment, using child dialog fragments keyed
 * by string tags. blockUser compares the number of blocked contact methods with a remote-config
 * limit. It then asks showBlockingDialog for either a confirmation dialog or a limit-reached
 * dialog, and showBlockingDialog builds that dialog through onCreateBlockingDialog. Button
 * callbacks are routed by integer dialog id: they show a progress dialog and log analytics, or
 * open the block list screen. The fragment registers itself as a blocking listener in onCreate and
 * unregisters in onDestroy. The service's success and failure callbacks close the progress dialog,
 * and a failure also shows a toast.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BlockListActivity;
import com.gartabex.android.interfaces.BlockingCustomDialogFragmentInterface;
import com.gartabex.user.BlockingListener;
import com.gartabex.util.Logger;

import java.util.HashMap;

/**
 * This is the base Fragment class with all the blocking logic.
 * Blocking flow in a Fragment should be:
 * call: blockUser() to trigger the blocking flow.
 * It shows the matching dialog depending on whether the max block count is reached.
 */

public class BaseBlockingFragment extends BaseFragment implements BlockingCustomDialogFragmentInterface, BlockingListener {

    // Dialog IDs:
    private static final int ID_DIALOG_BLOCKING_CONFIRMATION = 1000;
    /**
     * Each id goes into its dialog and comes back in the button callbacks, where the switch
     * statements match on it, so the values must stay distinct.
     */
    private static final int ID_DIALOG_BLOCKING_MAX_REACHED = 1001;
    private static final int ID_DIALOG_UNBLOCKING_CONFIRMATION = 1002;
    private static final int ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO = 1003;
    private static final int ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP = 1004;

    // TAGs to be reused by other UI components:
    protected static String TAG_DIALOG_BLOCKING_CONFIRMATION = BaseFragment.class.getSimpleName() + "TAG_DIALOG_BLOCKING_CONFIRMATION";
    /**
     * Each tag serves both as the child FragmentManager tag and as the key that
     * onCreateBlockingDialog matches, so subclasses can pass these to showBlockingDialog and
     * dismissBlockingDialog.
     */
    protected static String TAG_DIALOG_BLOCKING_MAX_REACHED = BaseFragment.class.getSimpleName() + "TAG_DIALOG_BLOCKING_MAX_REACHED";
    protected static String TAG_DIALOG_UNBLOCKING_CONFIRMATION = BaseFragment.class.getSimpleName() + "TAG_DIALOG_UNBLOCKING_CONFIRMATION";
    protected static String TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO = BaseFragment.class.getSimpleName() + "TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO";
    protected static String TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP = BaseFragment.class.getSimpleName() + "TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP";

    // analytics event names
    protected static String BLOCK_TAPPED_EVENT_NAME = "blockTapped";
    /**
     * Each name is sent to buildLogEvent together with the map from getAnalyticsHashMap.
     */
    protected static String UNBLOCK_TAPPED_EVENT_NAME = "unblockTapped";
    protected static String BLOCK_CONFIRMED_TAPPED_EVENT_NAME = "blockConfirmTapped";
    protected static String UNBLOCK_CONFIRMED_TAPPED_EVENT_NAME = "unblockConfirmTapped";
    protected static String VIEW_BLOCK_LIST_TAPPED_EVENT_NAME = "viewBlockListTapped";


    private static String TAG = "BaseBlockingFragment";



    /**
     * Maps a tag to a newly built dialog, and subclasses can override it to handle further tags.
     * Any tag not matched here, including null, gives null; showBlockingDialog then commits a
     * transaction that only removes an earlier dialog with that tag.
     */
    protected DialogFragment onCreateBlockingDialog(String tag) {

        // Calling equals on the constant rather than on the argument means a null tag does not
        // throw and falls through to the null return.
        if (TAG_DIALOG_BLOCKING_CONFIRMATION.equals(tag)) {

            return BlockingCustomDialogFragment.newInstance(
                    ID_DIALOG_BLOCKING_CONFIRMATION,
                    getString(R.string.dialog_blocking_confirmation_title),
                    getString(R.string.dialog_blocking_confirmation_message),
                    getString(R.string.dialog_blocking_confirmation_positive_button_text),
                    getString(R.string.dialog_blocking_confirmation_negative_button_text),
                    false);

        } else if (TAG_DIALOG_BLOCKING_MAX_REACHED.equals(tag)) {
            return BlockingCustomDialogFragment.newInstance(
                    ID_DIALOG_BLOCKING_MAX_REACHED,
                    getString(R.string.dialog_blocking_max_contact_methods_reached_title),
                    getString(R.string.dialog_blocking_max_contact_methods_reached_message),
                    getString(R.string.dialog_blocking_max_contact_methods_positive_button_text),
                    getString(R.string.dialog_blocking_max_contact_methods_negative_button_text),
                    false);

        } else if (TAG_DIALOG_UNBLOCKING_CONFIRMATION.equals(tag)) {
            return BlockingCustomDialogFragment.newInstance(
                    ID_DIALOG_UNBLOCKING_CONFIRMATION,
                    getString(R.string.dialog_unblocking_confirmation_title),
                    getString(R.string.dialog_unblocking_confirmation_message),
                    getString(R.string.dialog_unblocking_confirmation_positive_button_text),
                    getString(R.string.dialog_unblocking_confirmation_negative_button_text),
                    false);

        } else if (TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO.equals(tag)) {
            // The solo and group compose variants add a third, neutral button and share the title
            // and button texts, differing only in id and message.
            return BlockingCustomDialogFragment.newInstance(
                    ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO,
                    getString(R.string.dialog_unblocking_compose_confirmation_title),
                    getString(R.string.dialog_unblocking_compose_confirmation_solo_message),
                    getString(R.string.dialog_unblocking_compose_confirmation_positive_button_text),
                    getString(R.string.dialog_unblocking_compose_confirmation_negative_button_text),
                    getString(R.string.dialog_unblocking_compose_confirmation_neutral_button_text),
                    false);

        } else if (TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP.equals(tag)) {
            return BlockingCustomDialogFragment.newInstance(
                    ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP,
                    getString(R.string.dialog_unblocking_compose_confirmation_title),
                    getString(R.string.dialog_unblocking_compose_confirmation_group_message),
                    getString(R.string.dialog_unblocking_compose_confirmation_positive_button_text),
                    getString(R.string.dialog_unblocking_compose_confirmation_negative_button_text),
                    getString(R.string.dialog_unblocking_compose_confirmation_neutral_button_text),
                    false);
        }

        return null;

    }

    /**
     * Shows the required Blocking AlertDialog
     *
     * @param tag the tag of the dialog to show
     */
    protected void showBlockingDialog(String tag) {

        // Any IllegalStateException from the fragment manager or the commit is logged instead of
        // propagating to the caller.
        try {

            FragmentManager childFragmentManager = getChildFragmentManager();

            if (childFragmentManager != null) {

                FragmentTransaction ft = childFragmentManager.beginTransaction();

                // Remove any existent fragment
                Fragment prev = null;

                FragmentManager fragmentManager = childFragmentManager;
                // Removing an existing fragment with the same tag in the same transaction keeps at
                // most one dialog per tag when the same dialog is requested twice.
                if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null) {
                    prev = fragmentManager.findFragmentByTag(tag);
                }
                if (prev != null) {
                    ft.remove(prev);
                }

                // create a new dialog fragment
                DialogFragment newFragment = onCreateBlockingDialog(tag);

                // A null result adds nothing, so an unknown tag only clears the previous dialog.
                if (newFragment != null) {
                    ft.add(newFragment, tag);
                }

                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // is saved. executePendingTransactions then applies the change at once, so
                // findFragmentByTag sees the new dialog straight away, for example in
                // dismissBlockingDialog.
                ft.commitAllowingStateLoss();
                childFragmentManager.executePendingTransactions();
            }

        } catch (IllegalStateException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Dismiss dialog
     */
    protected void dismissBlockingDialog(String tag) {
        // Does nothing when the fragment is detached or the tag is null.
        if (getActivity() != null && this.isAdded() && getChildFragmentManager() != null && tag != null) {

            Fragment prevFragment = getChildFragmentManager().findFragmentByTag(tag);
            if (prevFragment != null) {

                // The cast relies on fragments under these tags being the DialogFragments that
                // showBlockingDialog adds.
                DialogFragment prevDialogFragment = (DialogFragment) prevFragment;
                prevDialogFragment.dismissAllowingStateLoss();

            }
        }
    }

    /**
     * Shows the max-reached dialog if the block limit is hit, otherwise the confirmation dialog.
     */
    protected void blockUser() {

        // With a limit of 5, five counted blocked methods show the max-reached dialog and four
        // show the confirmation, because reaching the limit exactly already counts as full.
        if (getBlockedContactListSize() >= gartaBexAPI.getFirebaseConfigService().getBlockingMaxContactMethods()) {

            showBlockingDialog(TAG_DIALOG_BLOCKING_MAX_REACHED);

        } else {

            showBlockingDialog(TAG_DIALOG_BLOCKING_CONFIRMATION);
        }

    }

    /**
     * Counts only the entries of the service's list that the service also reports as blocked, so a
     * listed entry that is not reported blocked adds nothing.
     */
    private int getBlockedContactListSize() {

        int counter = 0;
        for (String contactMethod : gartaBexAPI.getBlockingService().getBlockedContatMethodList()) {

            if (gartaBexAPI.getBlockingService().isContactMethodBlocked(contactMethod)) {
                counter++;
            }
        }

        Logger.debug(TAG, "getBlockedContactListSize() count: " + counter);

        return counter;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregistration in onDestroy, so the listener stays registered for the
        // fragment's lifetime.
        gartaBexAPI.getBlockingService().registerBlockingListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getBlockingService().unRegisterBlockingListener(this);
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialog, int id) {

        // The progress dialog shown in the confirmation cases is closed by the listener callbacks
        // below or by a neutral click.
        switch (id) {
            // This path shows progress and logs the event; no blocking request is sent from this
            // method.
            case ID_DIALOG_BLOCKING_CONFIRMATION:
                //Show loading spinner while waiting for the server to respond
                showProgressDialog(null);
                // send analytics event
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        BLOCK_CONFIRMED_TAPPED_EVENT_NAME,
                        getAnalyticsHashMap());
                break;
            case ID_DIALOG_UNBLOCKING_CONFIRMATION:
            case ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP:
            case ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO:
                //Show loading spinner while waiting for the server to respond
                showProgressDialog(null);
                // send analytics event
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        UNBLOCK_CONFIRMED_TAPPED_EVENT_NAME,
                        getAnalyticsHashMap());
                break;
            // The current activity is finished after starting the block list, so going back from
            // the block list does not return to it.
            case ID_DIALOG_BLOCKING_MAX_REACHED:
                // redirect to the BlockList Screen
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), BlockListActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }

                // send analytics event
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        VIEW_BLOCK_LIST_TAPPED_EVENT_NAME,
                        getAnalyticsHashMap());
                break;
            default:
                break;
        }

    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment dialog, int id) {

        // No dialog id needs handling on a negative click.
        switch (id) {
            default:
                break;
        }

    }

    @Override
    public void onNeutralClicked(BlockingCustomDialogFragment dialog, int id) {

        // The progress dialog is closed on every neutral click, whatever the dialog id.
        dismissProgressDialog();

        switch (id) {
            case ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO:
            case ID_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_GROUP:
                // redirect to the BlockList
                if (getActivity() != null) {
                    // Unlike the max-reached path, the current activity is kept, so going back
                    // from the block list returns here.
                    Intent intent = new Intent(getActivity(), BlockListActivity.class);
                    getActivity().startActivity(intent);
                }

                // send analytics event
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        VIEW_BLOCK_LIST_TAPPED_EVENT_NAME,
                        getAnalyticsHashMap());
            // The compose cases have no break and fall into default, which only breaks, so the
            // outcome is the same.
            default:
                break;
        }

    }

    @Override
    public void onCancel(BlockingCustomDialogFragment dialog, int id) {

    }


    /**
     * Creates an Analytics HashMap to be used with each event triggered for the blocking flow.
     *
     * @return the hashmap
     */
    private HashMap<String, String> getAnalyticsHashMap() {
        // A fresh map is built for each event, holding the single key "screenname" taken from
        // getScreenName.
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("screenname", getScreenName());
        return hashmap;
    }

    @Override
    public void onBlockingContactMethodSuccess() {
        dismissProgressDialog();
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        dismissProgressDialog();
    }

    @Override
    public void onBlockingContactMethodFailed(int errorCode, int statusCode) {
        // Unlike the success callbacks, a failure also tells the user with a generic toast.
        dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.error_message_general, Toast.LENGTH_SHORT).show();
    }

    /**
     * A list refresh needs no work in this class.
     */
    @Override
    public void onBlockingListRefreshed() {

    }

}
