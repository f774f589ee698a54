/*
 * Shows an email address that still awaits verification and lets the user resend the verification
 * message, remove the address when allowed, or confirm it is already verified. The address and the
 * removal flag come from the arguments built by newInstance and are read in onCreate. The
 * verification handler is registered in onCreate and the user listener in onCreateView, and both
 * are unregistered in onDestroy. Resend and remove go through the verification service, whose
 * handler shows toasts and wraps each request in a progress dialog. "Already verified" fetches the
 * user, and onFetchUserCompleted checks the refreshed matchables before finishing with RESULT_OK.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.data.Matchable;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Logger;

import java.util.List;

/**
 *
 * Fragment for resend verification of email
 *
 */
public class CheckEmailVerificationFragment extends BaseFragment implements UserListener {
    protected static final String TAG_DIALOG_UNVERIFIED = "CheckEmailVerificationFragmentTAG_DIALOG_UNVERIFIED";
    protected static final String TAG_DIALOG_ERROR = "CheckEmailVerificationFragmentTAG_DIALOG_ERROR";

    public static final String TAG = "CheckEmailVerificationFragment";
    // Dialog keys
    protected static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    protected static final String TAG_DIALOG_PROGRESS_REGISTER = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS_REGISTER";

    /**
     * Read from the arguments; it decides whether the remove button is shown and gets a listener.
     */
    private boolean allowRemoval;
    private boolean isPauseCalled = false;
    /**
     * These ids are passed to GartaBexCustomDialogFragment.newInstance; both progress keys map to
     * ID_DIALOG_PROGRESS.
     */
    protected static final int ID_DIALOG_PROGRESS = 1;
    protected static final int ID_DIALOG_UNVERIFIED = 2;
    protected static final int ID_DIALOG_ERROR = 3;

    /**
     * retries is a private instance field that nothing saves, so the limit applies per fragment
     * instance and starts again at 0 when the fragment is recreated.
     */
    public static final int MAX_RETRIES = 2;
    private int retries = 0;

    private TextView emailAddress;
    private Button resendButton;
    private Button removeButton;
    private Button alreadyVerifiedButton;

    /**
     * The email address from the arguments; it is both displayed and sent with every verify and
     * delete request.
     */
    private String verificationValue;
    /**
     * Only the already-verified button sets this, so fetch results caused by other fetches neither
     * dismiss its dialog nor finish the activity.
     */
    private boolean isVerifiedPressed = false;

    /**
     * Turns verification results into toasts: a verified or deleted code finishes the activity,
     * while a newly requested code leaves the screen open.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler()  {
        @Override
        protected void onSuccessfulCheckVerification(VerificationService.VerificationRequest request) {
            Logger.debug(TAG, "onSuccessfulCheckVerification " + request);
            // For example, a successful VERIFY_CODE shows the email-added toast and closes the
            // activity, whereas REQUEST_CODE only shows the verification-sent toast.
            if (request == VerificationService.VerificationRequest.VERIFY_CODE) {
                Toast.makeText(getActivity(), R.string.profile_email_added, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else if (request == VerificationService.VerificationRequest.REQUEST_CODE) {
                Toast.makeText(getActivity(), R.string.profile_email_verification_sent, Toast.LENGTH_SHORT).show();
            } else if (request == VerificationService.VerificationRequest.DELETE_CODE) {
                Toast.makeText(getActivity(), R.string.profile_email_removed, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        @Override
        protected void onSuccessfulVerificationSent(String requestedAddress) {
            Toast.makeText(getActivity(), R.string.profile_email_verification_sent, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onStart() {
            showDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFinish() {
            dismissDialog(TAG_DIALOG_PROGRESS);
        }
    };

    /**
     * The argument keys here must match those read in onCreate; create the fragment through this
     * method, because onCreate calls getArguments() without a null check.
     */
    public static Fragment newInstance(final String email, final boolean removalAllowed) {
        final CheckEmailVerificationFragment checkEmailVerificationFragment = new CheckEmailVerificationFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("com.gartabex.android.AUTHENTICATION", email);
        arguments.putBoolean("com.gartabex.android.AUTHENTICATION_BUNDLE_ALLOW_REMOVAL", removalAllowed);
        checkEmailVerificationFragment.setArguments(arguments);
        return checkEmailVerificationFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verificationValue = getArguments().getString("com.gartabex.android.AUTHENTICATION");
        allowRemoval = getArguments().getBoolean("com.gartabex.android.AUTHENTICATION_BUNDLE_ALLOW_REMOVAL");
        // Registered once per onCreate and paired with the unregister call in onDestroy, so
        // results stop reaching a destroyed fragment.
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
        gartaBexAPI.getUserService().unRegisterUserListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_check_email_verification, container, false);
        bindUiElements(rootView);
        setActionBar();
        setUpListeners(rootView);
        // Registered each time the view is created but unregistered only in onDestroy.
        gartaBexAPI.getUserService().registerUserListener(this);
        emailAddress.setText(verificationValue);
        return rootView;
    }

    private void setUpListeners(final View rootView) {
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: the first tap sends a request and sets retries to 1, the second sends and
                // sets it to 2, and every later tap does nothing, with no message to the user.
                if (retries < MAX_RETRIES) {
                    gartaBexAPI.getVerificationService().verifyAddress(verificationValue, VerificationService.VerificationType.EMAIL, true);
                    retries++;
                }
            }
        });

        // When removal is not allowed, the button keeps its layout visibility and has no click
        // listener.
        if (allowRemoval) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gartaBexAPI.getVerificationService().deleteVerification(verificationValue);
                }
            });
        }

        alreadyVerifiedButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fetch user object to see emails
                gartaBexAPI.getUserService().fetchUser(null);
                isVerifiedPressed = true;

                // show dialog
                showDialog(TAG_DIALOG_PROGRESS_REGISTER);
            }
        });
    }

    /**
     * Compares the displayed text, which is verificationValue, with each matchable value using
     * case-sensitive equals. A matching but unverified entry does not stop the loop: for [a@x
     * UNVERIFIED, a@x VERIFIED] the result is true. With no matching entry it returns false.
     */
    private boolean hasVerifiedEmail() {
        boolean res = false;
        for (final Matchable matchable : gartaBexAPI.getUserService().getLoggedInUser().getMatchables()) {
            if (emailAddress.getText().toString().equals(matchable.getValue())) {
                if (Matchable.MatchableStatus.VERIFIED.equals(matchable.getStatus())) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    private void bindUiElements(final View rootView) {
        emailAddress = (TextView) rootView.findViewById(R.id.email_address_textView);
        resendButton = (Button) rootView.findViewById(R.id.resend_email);
        removeButton = (Button) rootView.findViewById(R.id.remove_email);
        alreadyVerifiedButton = (Button) rootView.findViewById(R.id.verified_already);
    }

    /**
     * Casts the host activity to both AppCompatActivity and BaseActivity, so only such activities
     * can host this fragment.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        final ActionBar actionBar = activity.getSupportActionBar();

        final View actionbarCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(actionbarCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        TextView actionbarCustomViewTextView = (TextView) actionbarCustomView.findViewById(R.id.actionbar_title);
        actionbarCustomViewTextView.setText(R.string.email_verification_title);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Tapping the custom title navigates up to the declared parent activity and then plays the
        // back transition.
        actionbarCustomViewTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });
    }

    @Override
    protected DialogFragment onCreateDialog(String key) {
        if (TAG_DIALOG_PROGRESS.equals(key)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (TAG_DIALOG_UNVERIFIED.equals(key)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_UNVERIFIED
                    , getString(R.string.user_contact_method_unverified_body)
                    , getString(R.string.user_contact_method_unverified_title)
                    , getString(R.string.message_migration_got_it_button).toUpperCase(), true);
        } else if (TAG_DIALOG_PROGRESS_REGISTER.equals(key)) {
            // Shares the plain progress dialog's id but shows the verifying message while the user
            // fetch runs.
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS,
                    getString(R.string.user_contact_method_verifying), false, true);
        } else if (TAG_DIALOG_ERROR.equals(key)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR
                    , getString(R.string.error_register_login_unknown_error)
                    , getString(R.string.title_error)
                    , getString(R.string.btn_ok), true);
        } else {
            return super.onCreateDialog(key);
        }
    }

    /**
     * The UserListener callbacks that have nothing to do with this screen are left as empty
     * implementations.
     */
    @Override
    public void onMatchableDeleted() {

    }

    @Override
    public void onUserDeviceUpdateComplete() {

    }

    @Override
    public void onUserDeviceUpdateFailed(int errorStatusCode) {

    }

    @Override
    public void onDeviceDeregistered() {

    }

    @Override
    public void onLedgerUpdated(final List<EarningLedgerResponse.BalanceLedger> ledgerUpdates) {
        // not used
    }

    @Override
    public void onUserBalanceUpdated() {
        // not used
    }

    @Override
    public void onAvatarUploadSuccess(Object jsonResponse) {
        // not used
    }

    @Override
    public void onAvatarUploadFailed(int errorCode, Object jsonResponse) {
        // not used
    }

    @Override
    public void onErrorDeletingMatchable() {

    }

    /**
     * Acts only when the fetch followed an already-verified tap: it clears the flag, dismisses the
     * verifying dialog, and then either shows the unverified dialog or returns a VERIFIED result.
     */
    @Override
    public void onFetchUserCompleted(final String userName) {
        if (isVerifiedPressed) {
            isVerifiedPressed = false;
            // dismiss dialog
            dismissDialog(TAG_DIALOG_PROGRESS_REGISTER);

            if (!hasVerifiedEmail()) {
                showDialog(TAG_DIALOG_UNVERIFIED);
            } else if (getActivity() != null) {
                Intent intent = new Intent();
                // The caller receives RESULT_OK with a boolean "VERIFIED" extra set to true.
                intent.putExtra("VERIFIED", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onFetchUserFailed(final String userName) {
        // The verifying dialog is dismissed only for fetches started by the button.
        if (isVerifiedPressed) {
            isVerifiedPressed = false;
            dismissDialog(TAG_DIALOG_PROGRESS_REGISTER);
        }
        // The error dialog is shown for every failed fetch while the fragment is registered,
        // including fetches this fragment did not start.
        showDialog(TAG_DIALOG_ERROR);
    }
}
