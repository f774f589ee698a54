/*
 * Lets the user enter an email address and asks the verification service to verify it, enabling
 * the verify button only while the validator accepts the text. A single
 * VerificationResponseHandler, registered in onCreate and removed in onDestroy, turns service
 * callbacks into UI: a progress dialog while the request runs, one of four error dialogs on
 * failure, or, on success, a launch of CheckEmailVerificationActivity followed by closing this
 * screen. Dialogs are built from string tags in onCreateDialog and carry integer ids, and their
 * button clicks come back by id to onPositiveOrNeutralClicked. onCreateView must bind the views
 * before it attaches the listeners that use them.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.CheckEmailVerificationActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Validator;

public class EmailVerificationFragment extends BaseFragment {

    /**
     * Request code given to startActivityForResult when CheckEmailVerificationActivity is launched
     * after a successful request.
     */
    private static final int REQUEST_CODE_EMAIL_VERIFICATION_FINAL = 1337;

    /**
     * These ids go to GartaBexCustomDialogFragment and come back in onPositiveOrNeutralClicked.
     * They must stay distinct so that switch sends each click to the right dialog.
     */
    private static final int ID_DIALOG_PROGRESS = 0x01;
    private static final int ID_DIALOG_ERROR_EMAIL_CONFLICT = 0x02;
    private static final int ID_DIALOG_ERROR_GENERAL = 0x03;
    private static final int ID_DIALOG_ERROR_ALREADY_EXISTS = 0x04;
    private static final int ID_DIALOG_INVALID_EMAIL = 0x05;

    /**
     * These tags are the keys that showDialog and dismissDialog pass on, and onCreateDialog
     * matches them with equals. Each must differ from the others, or the first matching branch
     * would build the wrong dialog.
     */
    private static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    private static final String TAG_DIALOG_ERROR_EMAIL_CONFLICT = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_EMAIL_CONFLICT";
    private static final String TAG_DIALOG_ERROR_GENERAL = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_GENERAL";
    private static final String TAG_DIALOG_ERROR_ALREADY_EXISTS = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_ALREADY_EXISTS";
    private static final String TAG_DIALOG_INVALID_EMAIL = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_INVALID_EMAIL";

    /**
     * Both views are set in bindUiElements and are null until onCreateView has run.
     */
    private FontableEditText verificationEmailEditText;

    private Button validateEmail;

    /**
     * Receives the verification service's callbacks while registered, and drives all dialogs and
     * navigation for a request from here.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler(){

        @Override
        protected void onSuccessfulVerificationSent(String authKey) {
            // The auth key travels under the "com.gartabex.android.AUTHENTICATION" extra. The next
            // screen has to use the same name. This activity finishes right after the launch, so
            // Back does not return here.
            Intent intent = new Intent(getActivity(), CheckEmailVerificationActivity.class);
			intent.putExtra("com.gartabex.android.AUTHENTICATION", authKey);
            getActivity().startActivityForResult(intent, REQUEST_CODE_EMAIL_VERIFICATION_FINAL);
            getActivity().finish();
        }

        // Start of a request: show the spinner until onFinish or onFailure dismisses it.
        protected void onStart () {
            showDialog(TAG_DIALOG_PROGRESS);
        }

        protected void onFinish () {
            dismissDialog(TAG_DIALOG_PROGRESS);
        }

        // The progress dialog is also dismissed here, so an error dialog never opens on top of it
        // whichever of onFinish and onFailure comes first. Three error values get their own
        // dialog; any other value falls to the general error.
        protected void onFailure (VerificationService.VerificationErrorRequest request) {
            dismissDialog(TAG_DIALOG_PROGRESS);

            switch (request) {
                case CONFLICT:
                    showDialog(TAG_DIALOG_ERROR_EMAIL_CONFLICT);
                    break;
                case DATA_ALREADY_PRESENT:
                    showDialog(TAG_DIALOG_ERROR_ALREADY_EXISTS);
                    break;
                case INVALID_EMAIL:
                    showDialog(TAG_DIALOG_INVALID_EMAIL);
                    break;
                default:
                    showDialog(TAG_DIALOG_ERROR_GENERAL);
                    break;
            }

        }

    };
    /**
     * Takes no arguments, because all state comes from the user's input and the service callbacks.
     */
    public static Fragment newInstance () {
        return new EmailVerificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Paired with the unregister call in onDestroy, so the same handler instance is added once
        // and removed once over the fragment's life.
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
    }

    /**
     * Order matters: setUpListeners reads verificationEmailEditText and validateEmail, which only
     * bindUiElements assigns.
     */
    public View onCreateView (LayoutInflater layInflater, ViewGroup container, Bundle savedInstance) {
        View result = layInflater.inflate(R.layout.fragment_email_verification, container, false);
        setActionBar();
        bindUiElements(result);
        setUpListeners();

        return result;
    }

    private void setUpListeners () {
        verificationEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Runs after every edit, so the button tracks validity as the user types; only a
                // result of exactly 1 counts as valid. Until the first edit, the button keeps the
                // state it was given before.
                validateEmail.setEnabled(Validator.isEmailValid(text) == 1);
            }
        });

        validateEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnValidate) {
                String email = verificationEmailEditText.getText().toString();
                // Checked again at click time, so an address that does not pass only shows a short
                // toast and no request is sent.
                if (Validator.isEmailValid(email) == 1) {
                    gartaBexAPI.getVerificationService().verifyAddress(email, VerificationService.VerificationType.EMAIL, false);
                } else {
                    Toast.makeText(getActivity(), R.string.message_email_incorrect, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void bindUiElements (View inflationView) {

        validateEmail = (Button) inflationView.findViewById(R.id.verify_email);
        verificationEmailEditText = (FontableEditText) inflationView.findViewById(R.id.email_verification_editText);
        // Show the soft keyboard on a later pass of the main loop
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // getActivity() is read when the runnable runs rather than when it is posted.
                UIUtils.setSoftKeyboardVisible(getActivity(), verificationEmailEditText, true);
            }
        });

    }

    /**
     * Replaces the default title with a single-line custom view whose title text closes the
     * activity when tapped. The casts require the host to be a BaseActivity that is also an
     * AppCompatActivity; any other host throws ClassCastException.
     */
    private void setActionBar () {
        setHasOptionsMenu(false);
        AppCompatActivity parentActivity = (AppCompatActivity)getActivity();
        ((BaseActivity)parentActivity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = parentActivity.getSupportActionBar();
        final View actionBarView = LayoutInflater.from(parentActivity).inflate(R.layout.actionbar_custom_single_line, null);
        // The custom title wraps its content and is centred vertically on the left of the bar.
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        actionBarTitle.setText(R.string.email_verification_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }


    /**
     * Maps each tag to a GartaBexCustomDialogFragment with the matching id. The progress dialog
     * gets a null message and the two flags as shown. Each error dialog gets a message, a title
     * and an OK button, and the invalid-email dialog uses its own title. Unknown tags go to the
     * base class.
     */
    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if(TAG_DIALOG_ERROR_EMAIL_CONFLICT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_EMAIL_CONFLICT, getString(R.string.error_email_conflict), getString(R.string.error_title), getString(R.string.btn_ok));
        } else if(TAG_DIALOG_ERROR_GENERAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL, getString(R.string.error_message_general), getString(R.string.error_title), getString(R.string.btn_ok));
        } else if(TAG_DIALOG_ERROR_ALREADY_EXISTS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_ALREADY_EXISTS, getString(R.string.email_already_exist), getString(R.string.error_title), getString(R.string.btn_ok));
        } else if(TAG_DIALOG_INVALID_EMAIL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_INVALID_EMAIL, getString(R.string.email_not_allowed), getString(R.string.invalid_email_address), getString(R.string.btn_ok));
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int id) {
        // The progress dialog is dismissed first for every id, so no spinner outlives an error
        // dialog that has been answered.
        dismissDialog(TAG_DIALOG_PROGRESS);
        switch (id) {
            case ID_DIALOG_ERROR_EMAIL_CONFLICT:
                dismissDialog(TAG_DIALOG_ERROR_EMAIL_CONFLICT);
                // An email conflict is the one error that also closes the activity; the other
                // errors only close their dialog and leave the user on this screen to edit the
                // address.
                getActivity().finish();
                break;
            case ID_DIALOG_ERROR_GENERAL:
                dismissDialog(TAG_DIALOG_ERROR_GENERAL);
                break;
            case ID_DIALOG_ERROR_ALREADY_EXISTS:
                dismissDialog(TAG_DIALOG_ERROR_ALREADY_EXISTS);
                break;
            case ID_DIALOG_INVALID_EMAIL:
                dismissDialog(TAG_DIALOG_INVALID_EMAIL);
                break;
            default:
                super.onPositiveOrNeutralClicked(fragment, id);
        }
    }
}
