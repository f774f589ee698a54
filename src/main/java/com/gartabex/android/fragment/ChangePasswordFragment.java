/*
 * Runs a screen where the signed-in user changes their password, with a fallback that asks the
 * server to reset it. Three edit fields feed a text watcher that enables or disables the save
 * button. Save, or the keyboard's done action, runs local checks and then hands the passwords to
 * the user service. Its answer comes back through a change-password handler that is registered in
 * onCreate and removed in onDestroy. The recover button checks the user's contact entries and
 * sends a reset request through the verification service, whose handler counts failures and picks
 * an error dialog. Each outcome is shown through tag-keyed dialogs built in onCreateDialog, and
 * their button clicks come back by integer ID.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.UserProfileActivity;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.handler.ChangePasswordHandler;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.view.FontableButton;
import com.gartabex.data.Matchable;
import com.gartabex.data.MigrationResetPassword;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.responses.ChangePasswordResponse;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Logger;
import com.gartabex.util.Validator;

import java.util.List;

public class ChangePasswordFragment extends BaseFragment {


    public static final String TAG = "ChangePasswordFragment";

    /**
     * Each dialog has two keys: a string tag, used by showDialog, dismissDialog and
     * onCreateDialog, and an integer ID. The custom dialog reports that ID back to
     * onPositiveOrNeutralClicked, so a tag and its ID must stay paired.
     */
    private static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    private static final String TAG_DIALOG_ERROR_MATCHING = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_ERROR_MATCHING";
    private static final String TAG_DIALOG_INCORRECT_PASSWORD = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_INCORRECT_PASSWORD";
    private static final String TAG_DIALOG_ERROR_LENGTH = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_ERROR_LENGTH";
    private static final String TAG_DIALOG_SPACE_PASSWORD = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_SPACE_PASSWORD";
    private static final String TAG_DIALOG_ERROR_GENERAL = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_ERROR_GENERAL";
    private static final String SUPPORT_EMAIL = "support@messenger.example";
    private static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_ERROR_EMAIL_MATCHING = 2;
    private static final int ID_DIALOG_ERROR_PASSWORD = 3;
    private static final int ID_DIALOG_ERROR_LENGTH = 4;
    private static final int ID_DIALOG_SPACE_PASSWORD = 5;
    private static final int ID_DIALOG_ERROR_GENERAL = 6;
    private static final String TAG_DIALOG_INVALID_CREDENTIAL = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_INVALID_CREDENTIAL";
    private static final int ID_DIALOG_INVALID_CREDENTIAL = 7;

    private static final int ID_DIALOG_SERVER_ERROR = 8;
    private static final String TAG_SERVER_ERROR = ChangePasswordFragment.class.getPackage() + "TAG_SERVER_ERROR";

    private static final String TAG_DIALOG_RATE_LIMIT = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_RATE_LIMIT";
    private static final int ID_DIALOG_RATE_LIMIT = 9;

    private static final String TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD";
    private static final int ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD = 10;
    private static final String TAG_DIALOG_EMPTY_MATCHABLES = ChangePasswordFragment.class.getPackage() + "TAG_DIALOG_EMPTY_MATCHABLES";
    private static final int ID_DIALOG_EMPTY_MATCHABLES = 11;

    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button saveButton;
    private FontableButton recoverPasswordButton;

    /**
     * Counts failed reset requests for as long as this fragment instance lives. It is never reset,
     * so once it reaches four, every later failure shows the fallback dialog.
     */
    private int recoverPasswordFailedCount = 0;

    /**
     * Attached to all three password fields by setUpListeners, which runs only after
     * bindUiElements. So the field references read here are already assigned when a change
     * arrives.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {

            // Save is enabled only while all three fields hold text.
            if(!TextUtils.isEmpty(currentPasswordEditText.getText().toString())
                    && !TextUtils.isEmpty(newPasswordEditText.getText().toString())
                    && !TextUtils.isEmpty(confirmPasswordEditText.getText().toString())) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }

        }
    };

    /**
     * Handles editor actions from the confirm field only. For any other view it returns false, so
     * the default handling applies.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if( v.getId() != R.id.confirm_password_editText) {
                return false;
            }

            // Any action on the confirm field is consumed by returning true, but only the done
            // action submits. Other action IDs are swallowed without effect.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                changePassword();

            }

            return true;

        }
    };

    /**
     * Receives the answer to the request sent in changePassword and turns it into a toast or an
     * error dialog.
     */
    private ChangePasswordHandler changePasswordHandler = new ChangePasswordHandler() {

        @Override
        protected void onSuccessfulPasswordChange(ChangePasswordResponse.ChangePassword status) {

            switch(status) {
                // Success removes the spinner, confirms with a toast and closes the host activity.
                // The null check covers a reply that arrives while the fragment is detached.
                case SUCCESSFUL:
                    dismissDialog(TAG_DIALOG_PROGRESS);

                    if (getActivity() != null) {

                        Toast.makeText(getActivity(), getResources().getString(R.string.successfully_change_password), Toast.LENGTH_SHORT)
                                .show();
                        getActivity().finish();

                    }

                    break;
                // The two rejection cases leave the progress dialog up. onPositiveOrNeutralClicked
                // dismisses it when the user taps the error dialog's button.
                case INVALID_PASSWORD:
                    showDialog(TAG_DIALOG_INCORRECT_PASSWORD);
                    break;

                case PASSWORD_DID_NOT_MATCH:

                    showDialog(TAG_DIALOG_ERROR_MATCHING);
                    break;
                // Any other status does nothing here, so the progress dialog stays until some
                // dialog button is tapped.
                default:
                    break;
            }
        }

        // Both failure overloads show the incorrect-password dialog. The error message and status
        // are not used.
        @Override
        protected void onFailure(String errorMessage) {
            dismissDialog(TAG_DIALOG_PROGRESS);
            showDialog(TAG_DIALOG_INCORRECT_PASSWORD);
        }

        @Override
        protected void onFailure(Object status) {
            dismissDialog(TAG_DIALOG_PROGRESS);
            showDialog(TAG_DIALOG_INCORRECT_PASSWORD);
        }
    };


    /**
     * Receives the outcome of the reset request started by resetPassword. It wraps the request in
     * a progress dialog between onStart and onFinish.
     */
    private VerificationResponseHandler verificationResponseHandler = new VerificationResponseHandler() {
        @Override
        protected void onStart() {
            Logger.debug(TAG, "verificationResponseHandler onstart");
            showProgressDialog("");
        }

        @Override
        protected void onFinish() {
            dismissProgressDialog();
        }

        // Builds a success message listing the addresses the reset went to, then closes the
        // activity when the user taps OK. A null reset object, or a detached fragment, shows
        // nothing.
        @Override
        protected void onSuccessfulPasswordReset(MigrationResetPassword passwordReset) {
            if (getActivity() != null) {
                if (passwordReset != null) {
                    String message = getResources().getString(R.string.successful_password_reset_message);
                    StringBuilder builder = new StringBuilder();
                    // A leading newline is added only when there are addresses, so an empty list
                    // substitutes an empty string into the message.
                    if (!passwordReset.getAddress().isEmpty()) {
                        builder.append("\n");
                    }

                    for (String address : passwordReset.getAddress()) {
                        // Html.fromHtml turns the numeric entity into a bullet and the break tag
                        // into a newline, so each address becomes a tab-indented bullet line. With
                        // two addresses the inserted text is a newline followed by two such lines.
                        builder.append("\t" + Html.fromHtml(String.format("&#8226; %s<br/>", address)));
                        builder.append("\n");
                    }

                    // The address block fills the format placeholder of the localized success
                    // message.
                    message = String.format(message, builder.toString());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getResources().getString(R.string.successful_password_reset_title));
                    alertDialog.setMessage(message);
                    alertDialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });

                    alertDialog.show();
                }
            }
        }

        @Override
        protected void onFailure(VerificationService.VerificationErrorRequest error) {
            Logger.debug(TAG, "verificationErrorRequest " + error.toString());
            // The count goes up before the check, so failures one to three get a dialog for their
            // specific error. On the fourth failure the count is 4 and fails the test, so the
            // fallback dialog is shown.
            recoverPasswordFailedCount++;

            if (recoverPasswordFailedCount < 4) {
                switch (error) {
                    // Wrong code, server error and conflict each have their own dialog. Any other
                    // error value shows the general error dialog.
                    case WRONG_CODE:
                        showDialog(TAG_DIALOG_INVALID_CREDENTIAL);
                        break;
                    case SERVER_ERROR:
                        showDialog(TAG_SERVER_ERROR);
                        break;
                    case CONFLICT:
                        showDialog(TAG_DIALOG_RATE_LIMIT);
                        break;
                    default:
                        showDialog(TAG_DIALOG_ERROR_GENERAL);
                        break;
                }
            } else {
                showDialog(TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD);
            }
        }
    };


    public static Fragment getInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * Both handlers are registered for the fragment's whole lifetime, not just while its view
     * exists. Replies can therefore arrive before a view is built or after it is gone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gartaBexAPI.getUserService().registerChangePassword(changePasswordHandler);
        gartaBexAPI.getVerificationService().registerVerificationListener(verificationResponseHandler);
    }

    /**
     * Unregisters the same handler instances registered in onCreate, so the services stop calling
     * into this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getUserService().unRegisterChangePassword(changePasswordHandler);
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(verificationResponseHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order matters here: setUpListeners attaches listeners to the fields assigned in
        // bindUiElements, so it must run after it.
        View inflatedView = inflater.inflate(R.layout.fragment_change_password, container, false);
        setActionBar();
        bindUiElements(inflatedView);
        setUpListeners();
        return inflatedView;
    }

    private void setUpListeners() {

        currentPasswordEditText.addTextChangedListener(textWatcher);
        newPasswordEditText.addTextChangedListener(textWatcher);
        confirmPasswordEditText.addTextChangedListener(textWatcher);
        confirmPasswordEditText.setOnEditorActionListener(editorActionListener);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });
    }

    /**
     * Validation runs in a fixed order and shows the first failure only. The new password must
     * first pass the validator, which must return exactly 1. Next, neither the new nor the confirm
     * text may contain a space. Finally, the two must be equal. Only then is the progress dialog
     * shown and the request sent, and its result arrives in changePasswordHandler.
     */
    private void changePassword() {
        if (Validator.isPasswordValid(newPasswordEditText.getText().toString()) != 1) {
            showDialog(TAG_DIALOG_ERROR_LENGTH);
        } else {

            // A space is checked in the confirm text too, because the length check above looked
            // only at the new password.
            if (newPasswordEditText.getText().toString().contains(" ") || confirmPasswordEditText.getText().toString().contains(" ")) {
                showDialog(TAG_DIALOG_SPACE_PASSWORD);
            } else {
                if (newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    showDialog(TAG_DIALOG_PROGRESS);
                    gartaBexAPI.getUserService().changePassword(currentPasswordEditText.getText().toString(),
                            newPasswordEditText.getText().toString(),
                            confirmPasswordEditText.getText().toString());
                } else {
                    showDialog(TAG_DIALOG_ERROR_MATCHING);
                }
            }
        }
    }

    /**
     * Does nothing when no user is logged in. A reset is requested only if the user has a
     * qualifying contact entry and the current persona has a non-empty user name, which is sent as
     * the phone value. If the entries qualify but the persona or name is missing, nothing happens
     * and no dialog is shown.
     */
    private void resetPassword() {
        User user = gartaBexAPI.getUserService().getLoggedInUser();
        if (user != null) {
            Logger.debug(TAG, "user.getMatchables().size() " + user.getMatchables().size());
            Logger.debug(TAG, "user.getMatchables().size() " + user.getMatchables());
            if (containsValidMatchables(user.getMatchables())) {
                Persona currentPersona = user.getCurrentPersona();
                if (currentPersona != null) {
                    String phone = currentPersona.getUserName();
                    if (!TextUtils.isEmpty(phone)) {
                        gartaBexAPI.getVerificationService().resetPassword(phone);
                    }
                }
            } else {
                showDialog(TAG_DIALOG_EMPTY_MATCHABLES);
            }
        }
    }

    /**
     * Returns true as soon as one entry has type EMAIL, EMAIL_PRIMARY or PSTN. An empty list, or
     * one with only other types, returns false.
     */
    private boolean containsValidMatchables(List<Matchable> matchables) {
        boolean valid = false;
        if (!matchables.isEmpty()) {
            for (Matchable matchable : matchables) {
                if (matchable.getType() == Matchable.MatchableType.EMAIL || matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY
                        || matchable.getType() == Matchable.MatchableType.PSTN) {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

    private void bindUiElements(View inflatedView) {


        currentPasswordEditText = (EditText) inflatedView.findViewById(R.id.current_password_editText);
        newPasswordEditText = (EditText) inflatedView.findViewById(R.id.new_password_editText);
        confirmPasswordEditText = (EditText) inflatedView.findViewById(R.id.confirm_password_editText);
        saveButton = (Button) inflatedView.findViewById(R.id.change_password);
        recoverPasswordButton = (FontableButton) inflatedView.findViewById(R.id.btn_reset_password);

    }

    /**
     * Turns off the options menu and installs a custom one-line action bar title. The host
     * activity is cast to both AppCompatActivity and BaseActivity, so it must extend both.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        final AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar ab = activity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ab.setCustomView(view, lp);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(R.string.change_password);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Tapping the title navigates up to the parent activity that NavUtils resolves, then plays
        // the back transition.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });

    }

    /**
     * Builds the dialog for a tag and passes the dialog's integer ID into it. Tags not listed here
     * fall to the base class. The server-error, fourth-failure and empty-entries dialogs each get
     * a second button label.
     */
    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null,false,true);
        }else if (TAG_DIALOG_ERROR_MATCHING.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_EMAIL_MATCHING, getString(R.string.mismatched_passwords),getString(R.string.error_password),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_INCORRECT_PASSWORD.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_PASSWORD, getString(R.string.invalid_password),getString(R.string.error_password),getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_LENGTH.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_LENGTH, getString(R.string.invalid_length_password),getString(R.string.error_password),
                    getString(R.string.btn_ok));
        }else if (TAG_DIALOG_SPACE_PASSWORD.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_SPACE_PASSWORD, getString(R.string.no_space_allowed_in_password),getString(R.string.error_password),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_GENERAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL, getString(R.string.error_message_general), getString(R.string.error_title),
                    getString(R.string.btn_ok));
        }else if (TAG_SERVER_ERROR.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_SERVER_ERROR, getString(R.string.error_message_password_server_error), getString(R.string.error_title),
                    getString(R.string.btn_ok), getString(R.string.calling_error_support_button));
        } else if (TAG_DIALOG_INVALID_CREDENTIAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_INVALID_CREDENTIAL, getString(R.string.error_message_password_invalid_credentials),
                    getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_RATE_LIMIT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_RATE_LIMIT, getString(R.string.error_message_password_limit_reached), getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD, getString(R.string.error_fourth_recover_password),
                    getString(R.string.error_title),
                    getString(R.string.more_try_again),
                    getString(R.string.forgot_password_faq));
        } else if (TAG_DIALOG_EMPTY_MATCHABLES.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EMPTY_MATCHABLES, getString(R.string.empty_matchables_body),
                    getString(R.string.empty_matchables_title),
                    getString(android.R.string.cancel),
                    getString(R.string.btn_verify));
        }
        return super.onCreateDialog(tag);
    }

    /**
     * The progress dialog is dismissed first, for every ID. This is what clears a spinner left up
     * by a rejected password change. Error IDs listed here then dismiss their own dialog. The IDs
     * for the space, general, invalid-credential and rate-limit dialogs go straight to the base
     * class.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int id) {
        dismissDialog(TAG_DIALOG_PROGRESS);
        switch (id) {
            case ID_DIALOG_ERROR_EMAIL_MATCHING:
                dismissDialog(TAG_DIALOG_ERROR_MATCHING);
                break;
            case ID_DIALOG_ERROR_PASSWORD:
                dismissDialog(TAG_DIALOG_INCORRECT_PASSWORD);
                break;
            case ID_DIALOG_ERROR_LENGTH:
                dismissDialog(TAG_DIALOG_ERROR_LENGTH);
                break;
            case ID_DIALOG_SERVER_ERROR:
                // Offers a chooser of mail apps addressed to support, titled with the same
                // support-button label.
                startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@texting.example", null)),
                        getString(R.string.calling_error_support_button)));
                break;
            case ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD:
                // Opens the forgot-password web page, whose address comes from the remote config
                // service.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra(WebActivity.EXTRA_WEB_URL, gartaBexAPI.getFirebaseConfigService().getWebLinkForgotPassword());
                startActivity(intent);
                break;
            // Opens the user profile and then, with no break, continues into the default branch,
            // so the base class also handles this ID.
            case ID_DIALOG_EMPTY_MATCHABLES:
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
            default:
                super.onPositiveOrNeutralClicked(dialogFragment, id);
                break;
        }
    }

    /**
     * Every negative button simply closes its dialog, and no dialog gets any further action from
     * it.
     */
    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialogFragment, int id) {
        dialogFragment.dismiss();
    }

}
