/*
 * Shows one verified phone number or email address passed in the arguments and lets the user
 * either remove it or start adding another one. Removal takes two steps: the confirm dialog's
 * positive button shows a progress dialog and calls deleteMatchable on the user service. When
 * UserDeleteAddressListener gets onMatchableDeleted, it asks the verification service to delete
 * the verification for the same address, and baseResponseHandler then dismisses the progress
 * dialog and either finishes the activity or shows an error. Both listeners are registered in
 * onCreate and removed in onDestroy, and onCreateDialog builds each dialog on demand by its tag.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.VerificationsActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Validator;

import java.util.List;

/**
 * Shows the Remove option for Verified phone numbers and email addresses.
 */
public class FriendMatchingInfoFragment extends BaseFragment {

    public static final String TAG = "FriendMatchingInfoFragment";
    private TextView addressValue;
    private Button addPhoneNumber;
    private Button addEmail;
    private Button deleteAddress;
    /**
     * Argument key holding the address. The listener built in onCreate and setAddress both read
     * it.
     */
    private static final String FRIEND_MATCHING_BUNDLE_VALUE = "com.gartabex.android.ADDRESS_VALUE";
    /**
     * Each dialog id comes back in onPositiveOrNeutralClicked and is paired with one tag, which
     * showDialog, dismissDialog and onCreateDialog use to match the dialog.
     */
    private static final int ID_DIALOG_CONFIRM_DELETE = 2;
    private static final String TAG_DIALOG_CONFIRM_DELETE = EmailVerificationFragment.class.getPackage()+"TAG_DIALOG_CONFIRM_DELETE";
    private static final String TAG_ERROR_DIALOG = EmailVerificationFragment.class.getPackage()+".TAG_ERROR_DIALOG";
    protected static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";

    protected static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_ERROR = 3;

    private String addressValueString;
    private UserDeleteAddressListener userDeleteAddressListener;

    /**
     * Supplies the arguments that onCreate and setAddress read without a null check, so instances
     * must be created through this method.
     */
    public static FriendMatchingInfoFragment newInstance(final String value) {

        FriendMatchingInfoFragment fragment = new FriendMatchingInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FRIEND_MATCHING_BUNDLE_VALUE, value);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Holds the address fixed at construction, so the second delete step targets exactly the
     * address the first step removed, whatever later happens to the views.
     */
    private class UserDeleteAddressListener implements UserListener {
        final String address;

        private UserDeleteAddressListener(String address) {
            this.address = address;
        }

        @Override
        public void onUserDeviceUpdateFailed(int requestId) {

        }

        @Override
        public void onFetchUserFailed(String fetchReason) {

        }

        @Override
        public void onErrorDeletingMatchable() {
            // A failed first step closes the progress dialog and shows the error dialog;
            // deleteVerification is never called in that case.
            dismissDialog(TAG_DIALOG_PROGRESS);
            showDialog(TAG_ERROR_DIALOG);
        }

        @Override
        public void onUserDeviceUpdateComplete() {

        }

        @Override
        public void onFetchUserCompleted(String fetchReason) {

        }

        @Override
        public void onMatchableDeleted() {

            // The first step succeeded, so this second step removes the verification for the same
            // address, and its outcome reaches baseResponseHandler.
            gartaBexAPI.getVerificationService().deleteVerification(address);
        }

        @Override
        public void onAvatarUploadSuccess(Object tag) {

        }

        @Override
        public void onAvatarUploadFailed(int errorCode, Object tag) {

        }

        @Override
        public void onDeviceDeregistered() {

        }

        @Override
        public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> earningLedgerUpdated) {

        }

        @Override
        public void onUserBalanceUpdated() {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here and not as a field initializer because setArguments runs after construction,
        // so the address is only readable from onCreate onwards.
        userDeleteAddressListener = new UserDeleteAddressListener(getArguments().getString(FRIEND_MATCHING_BUNDLE_VALUE));
        gartaBexAPI.getUserService().registerUserListener(userDeleteAddressListener);
        // baseResponseHandler is a field initializer, so it already exists when it is registered
        // here.
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
        gartaBexAPI.getUserService().unRegisterUserListener(userDeleteAddressListener);
    }

    /**
     * onFinish and onFailure both close the progress dialog. A successful check finishes the host
     * activity, which ends the removal flow.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler() {
        @Override
        protected void onStart() {

        }

        @Override
        protected void onFinish() {
            dismissDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFailure(VerificationService.VerificationErrorRequest request) {
            dismissDialog(TAG_DIALOG_PROGRESS);
            showDialog(TAG_ERROR_DIALOG);
        }

        @Override
        protected void onSuccessfulCheckVerification(VerificationService.VerificationRequest request) {
            getActivity().finish();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setAddress runs after bindUiElement because it writes into addressValue. It also fills
        // addressValueString, which the confirm dialog text and the delete call use.
        View view = inflater.inflate(R.layout.fragment_friend_matching_info, container, false);
        setActionBar();
        bindUiElement(view);
        setAddress();
        setUpListeners();

        return view;
    }

    private void setUpListeners() {
        addEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getActivity(), VerificationsActivity.class);
                // Type 0 from the email button and type 1 from the phone button tell
                // VerificationsActivity which verification to start. Finishing the current
                // activity replaces this screen instead of leaving it underneath.
                intent.putExtra("com.gartabex.android.VERIFICATION_TYPE", 0);
                startActivity(intent);
                getActivity().finish();
            }
        });
        addPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Intent intent = new Intent(getActivity(), VerificationsActivity.class);
                intent.putExtra("com.gartabex.android.VERIFICATION_TYPE", 1);
                startActivity(intent);
                getActivity().finish();
            }
        });
        deleteAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Deletion does not start here; it waits for the positive button of the confirm
                // dialog.
                showDialog(TAG_DIALOG_CONFIRM_DELETE);
            }
        });
    }

    private void setAddress() {
        addressValueString = getArguments().getString(FRIEND_MATCHING_BUNDLE_VALUE);
        addressValue.setText(addressValueString);
    }

    private void bindUiElement(final View view) {

        addressValue = (TextView) view.findViewById(R.id.address_textView);
        addPhoneNumber = (Button) view.findViewById(R.id.add_phone_number_button);
        addEmail = (Button) view.findViewById(R.id.add_email_button);
        deleteAddress = (Button) view.findViewById(R.id.delete_address_button);

    }


    @Override
    protected DialogFragment onCreateDialog(@NonNull final String tag) {

        if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            // A result of 1 from Validator.isEmailValid picks the email label and any other value
            // picks the phone label. String.format puts the chosen label into the body text.
            int subTextId = Validator.isEmailValid(addressValueString) == 1
                    ? R.string.email_address
                    : R.string.phone_number;
            String subText = String.format(getString(R.string.removing_address_body), getString(subTextId));

            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_CONFIRM_DELETE,
                    subText,
                    getString(R.string.are_you_sure),
                    getString(R.string.more_cancel),
                    getString(R.string.remove));
        } else if (TAG_DIALOG_PROGRESS.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (TAG_ERROR_DIALOG.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR,
                    getString(R.string.error_message_delete_verified_information),
                    getString(R.string.error_title),
                    getString(R.string.btn_ok));
        }

        // Tags not matched above fall back to the base fragment's dialogs.
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment dialog, final int dialogId) {

        switch (dialogId) {
            case ID_DIALOG_CONFIRM_DELETE: {
                // The confirm dialog is closed before the progress dialog opens, so only one is on
                // screen. The address sent is the one captured by setAddress.
                dismissDialog(TAG_DIALOG_CONFIRM_DELETE);
                showDialog(TAG_DIALOG_PROGRESS);
                gartaBexAPI.getUserService().deleteMatchable(addressValueString);
            }
            break;
            // Other ids, including the progress dialog's, need no action on a positive click.
            case ID_DIALOG_ERROR:
                dismissDialog(TAG_ERROR_DIALOG);
                break;
        }
    }

    /**
     * Sets up the same custom single-line action bar, with the same requirement that the host be a
     * BaseActivity and an AppCompatActivity. Tapping the title navigates Up and then runs
     * doBackTransition.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        ActionBar ab = activity.getSupportActionBar();
        View actionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        ab.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar
                .LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        title.setText(R.string.title_remove_verified_pstn);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });


    }

}
