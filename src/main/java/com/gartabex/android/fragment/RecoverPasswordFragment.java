/*
 * Shows a screen where the user enters an account name or phone number to request a password
 * reset, and reacts to the verification service's results. The response handler is registered in
 * onCreate and unregistered in onDestroy. While a request runs it shows a progress dialog; on
 * success it shows a dialog listing addresses, and on failure it shows an error dialog chosen by
 * error type and failure count. Error dialogs are built by tag in onCreateDialog, and their button
 * clicks come back through the dialog interface callbacks, which can open a support email chooser
 * or a web page.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.R;
import com.gartabex.android.activity.WebActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.data.MigrationResetPassword;
import com.gartabex.user.VerificationService;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;

public class RecoverPasswordFragment extends BaseFragment implements GartaBexCustomDialogFragmentInterface {

    public static final String TAG = RecoverPasswordFragment.class.getSimpleName();

    private static final String SUPPORT_EMAIL = "support@messenger.example";
    /**
     * These ids are passed into each dialog and compared in onPositiveOrNeutralClicked to tell
     * which dialog was clicked.
     */
    private static final int ID_DIALOG_ERROR_GENERAL = 1;
    private static final int ID_DIALOG_INVALID_CREDENTIAL = 2;
    private static final int ID_DIALOG_SERVER_ERROR = 3;
    private static final int ID_DIALOG_RATE_LIMIT = 4;
    private static final int ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD = 5;

    /**
     * These tags are the keys given to showDialog; onCreateDialog maps each one back to its dialog
     * and id.
     */
    private static final String TAG_DIALOG_ERROR_GENERAL = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_GENERAL";
    private static final String TAG_DIALOG_INVALID_CREDENTIAL = EmailVerificationFragment.class.getPackage()+ "TAG_DIALOG_INVALID_CREDENTIAL";
    private static final String TAG_SERVER_ERROR = EmailVerificationFragment.class.getPackage() + "TAG_SERVER_ERROR";
    private static final String TAG_DIALOG_RATE_LIMIT = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_RATE_LIMIT";
    private static final String TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD";

    private View view;
    private FontableEditText recoverPasswordEditTextView;
    private ImageView viewProfileIcon;
    private FontableButton recoverPasswordButton;

    /**
     * Counts failures for this fragment instance and decides between the specific error dialogs
     * and the fourth-failure dialog.
     */
    private int recoverPasswordFailedCount = 0;

    /**
     * Receives the verification service's callbacks while registered, between onCreate and
     * onDestroy.
     */
    private VerificationResponseHandler verificationResponseHandler = new VerificationResponseHandler() {

        @Override
        protected void onStart() {
            showProgressDialog("");
        }

        @Override
        protected void onFinish() {
            dismissProgressDialog();
        }

        @Override
        protected void onSuccessfulPasswordReset(MigrationResetPassword migretionResetPassword) {
            // A detached fragment has no activity for getResources or the AlertDialog, so nothing
            // is shown; a null result is skipped as well.
            if(getActivity() == null || migretionResetPassword == null) {
                return;
            }

            final String messageFormat = getResources().getString(R.string.successful_password_reset_message);
            final StringBuilder stringBuilder = new StringBuilder();
            // The leading newline is added only when there are addresses, so the list starts on
            // its own line. An empty list contributes an empty string.
            if(!migretionResetPassword.getAddress().isEmpty()) {
                stringBuilder.append("\n");
            }
            Iterator iterator = migretionResetPassword.getAddress().iterator();
            while (iterator.hasNext()) {
                String addressItem = (String) iterator.next();
                // Html.fromHtml turns the entity into a bullet character, and the br tag adds a
                // line break. Each address therefore becomes a tab, a bullet and the address,
                // followed by one more appended newline.
                stringBuilder.append("\t" +  Html.fromHtml(String.format("&#8226; %s<br/>", addressItem)));
                stringBuilder.append("\n");
            }

            // The built address list is the only argument substituted into the resource's format
            // string.
            final String message = String.format(messageFormat, stringBuilder.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.successful_password_reset_title));
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK finishes the host activity, which ends the recovery screen.
                    getActivity().finish();
                }
            });
            builder.show();
        }

        @Override
        protected void onFailure(VerificationService.VerificationErrorRequest verificationErrorRequest) {
            Logger.debug(TAG, "verificationErrorRequest " + verificationErrorRequest.toString());

            // The counter is incremented before it is checked. Failures 1 to 3 show a dialog
            // matching the error type, and the 4th failure and every later one show the
            // fourth-error dialog whatever the type.
            recoverPasswordFailedCount++;
            if (recoverPasswordFailedCount < 4) {
                switch (verificationErrorRequest) {
                    case SERVER_ERROR:
                        showDialog(TAG_SERVER_ERROR);
                        break;
                    case WRONG_CODE:
                        showDialog(TAG_DIALOG_INVALID_CREDENTIAL);
                        break;
                    case CONFLICT:
                        showDialog(TAG_DIALOG_RATE_LIMIT);
                        break;
                    // Any error value not listed above gets the general error dialog.
                    default:
                        showDialog(TAG_DIALOG_ERROR_GENERAL);
                }
            } else {
                showDialog(TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD);
            }

            // An analytics event is logged on every failure, carrying the error name and the
            // reason string from getReason.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("screenname", "PasswordRecovery");
            params.put("error", verificationErrorRequest.toString());
            params.put("reason", getReason(verificationErrorRequest));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendPasswordErr", params);
        }
    };

    /**
     * Without arguments, the input field starts empty.
     */
    public static Fragment getInstance() {
        return new RecoverPasswordFragment();
    }

    /**
     * The username is stored under the same key that onCreateView reads to prefill the field.
     */
    public static Fragment getInstance(String username) {
        Fragment fragment = new RecoverPasswordFragment();
        Bundle extras = new Bundle();
        extras.putString("com.gartabex.gartabex.USERNAME", username);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Maps each error to a fixed string for analytics: SERVER_ERROR gives "500", WRONG_CODE gives
     * "404", CONFLICT gives "403", and any other value gives "-1".
     */
    private String getReason(VerificationService.VerificationErrorRequest verificationErrorRequest) {
        switch (verificationErrorRequest) {
            case SERVER_ERROR:
                return String.valueOf(500);
            case WRONG_CODE:
                return String.valueOf(404);
            case CONFLICT:
                return String.valueOf(403);
            default:
                return String.valueOf(-1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the handler receiving results
        // across view recreation, but not after the fragment is destroyed.
        gartaBexAPI.getVerificationService().registerVerificationListener(verificationResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(verificationResponseHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_recover_password_layout, container, false);
        bindUiElments(view);
        setUpListeners();
        // Prefills the given username and puts the cursor at its end; for "bob" the selection is
        // 3.
        if (this.getArguments() != null && this.getArguments().containsKey("com.gartabex.gartabex.USERNAME")) {
            recoverPasswordEditTextView.setText(this.getArguments().getString("com.gartabex.gartabex.USERNAME"));
            recoverPasswordEditTextView.setSelection(this.getArguments().getString("com.gartabex.gartabex.USERNAME").length());
        }
        return view;
    }

    private void setUpListeners() {
        recoverPasswordEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while the field is non-empty. Whitespace-only input
                // counts as non-empty here, even though the click handler trims it.
                recoverPasswordButton.setEnabled(!TextUtils.isEmpty(recoverPasswordEditTextView.getText().toString()));
            }
        });

        recoverPasswordEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the icon is tinted with the theme's colorPrimary, falling back to the
                // accent colour resource when the attribute does not resolve. The TypedArray is
                // recycled right after the read.
                if (hasFocus) {
                    viewProfileIcon.setImageResource(R.drawable.profile_icon_selected);
                    int[] attrs = new int[] {R.attr.colorPrimary};
                    TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
                    int colorPrimary = typedArray.getColor(0, ContextCompat.getColor(getContext(), R.color.next_plus_accent));
                    typedArray.recycle();

                    viewProfileIcon.setColorFilter(colorPrimary);
                } else {
                    viewProfileIcon.setImageResource(R.drawable.profile_icon_default);
                    viewProfileIcon.clearColorFilter();
                }
            }
        });
    }

    private void bindUiElments(View view) {
        recoverPasswordEditTextView = (FontableEditText) view.findViewById(R.id.recover_password_editTextView);
        recoverPasswordButton = (FontableButton) view.findViewById(R.id.btn_recover_password);
        TextView recoverPasswordTextView = (TextView) view.findViewById(R.id.recover_password_explaining_text);
        // The explanatory text is replaced only when the view exists and the contacts service is
        // non-null.
        if (recoverPasswordTextView != null && gartaBexAPI.getContactsService() != null) {
            recoverPasswordTextView.setText(getString(R.string.header_password_recovery_no_social));
        }
        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed and lowercased before sending, so " Bob " is sent as "bob".
                String recoverPasswordString = recoverPasswordEditTextView.getText().toString().trim().toLowerCase();
                resetPassword(recoverPasswordString);
            }
        });

        recoverPasswordEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a reset; returning false for any other action
                // leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String recoverPasswordString = recoverPasswordEditTextView.getText().toString().trim().toLowerCase();
                    resetPassword(recoverPasswordString);
                    return true;
                }
                return false;
            }
        });

        viewProfileIcon = (ImageView) view.findViewById(R.id.profile_icon);
    }

    private void resetPassword(String user) {
        // A null parse result means the input is not treated as a phone number, so the string is
        // sent unchanged.
        final Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(user);

        if (phoneNumber != null) {
            // With a country code, the raw string is converted to E.164. Without one, the stored
            // address-book country code is set on the parsed number first, and that number is
            // converted.
            if (phoneNumber.hasCountryCode()) {
                user = PhoneUtils.getPhoneNumberE164(user);
            } else {
                phoneNumber.setCountryCode(PhoneUtils.getCorrectCountryCode(gartaBexAPI.getStorage().getAddressBookCountryCode()));
                user = PhoneUtils.getPhoneNumberE164(phoneNumber);
            }
        }

        // The outcome is reported through verificationResponseHandler. The tap event below is
        // logged for every request, whatever its result.
        gartaBexAPI.getVerificationService().resetPassword(user);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "PasswordRecovery");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendPasswordTap", params);
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int id) {
        // A negative click only closes the dialog.
        fragment.dismiss();
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int id) {
        // The dialog is dismissed first, then the id picks the follow-up. The server-error dialog
        // opens an email chooser, which needs an attached activity, and the fourth-error dialog
        // opens the forgot-password web page from config. Every other id is only dismissed.
        fragment.dismiss();
        if (getActivity() != null && id == ID_DIALOG_SERVER_ERROR) {
            final String emailToChooser = getString(R.string.calling_error_support_button);
            Intent emailTo = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "help@chatservice.example", null));
            startActivity(Intent.createChooser(emailTo, emailToChooser));
        } else if (id == ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra(WebActivity.EXTRA_WEB_URL, gartaBexAPI.getFirebaseConfigService().getWebLinkForgotPassword());
            startActivity(intent);
        }
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Each tag builds a dialog carrying its matching id. The server-error and fourth-error
        // dialogs get an extra button label, whose click leads to the actions in
        // onPositiveOrNeutralClicked.
        if (TAG_DIALOG_ERROR_GENERAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL, getString(R.string.error_message_general),
                    getString(R.string.error_title), getString(R.string.btn_ok));
        } else if (TAG_SERVER_ERROR.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_SERVER_ERROR, getString(R.string.error_message_password_server_error),
                    getString(R.string.error_title), getString(R.string.btn_ok), getString(R.string.calling_error_support_button));
        } else if (TAG_DIALOG_INVALID_CREDENTIAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_INVALID_CREDENTIAL, getString(R.string.error_message_password_invalid_credentials),
                    getString(R.string.error_title), getString(R.string.btn_ok));
        } else if (TAG_DIALOG_RATE_LIMIT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_RATE_LIMIT, getString(R.string.error_message_password_limit_reached),
                    getString(R.string.error_title), getString(R.string.btn_ok));
        } else if (TAG_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD.equals(tag)) {
            String message = getString(R.string.error_fourth_recover_password);
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_FOURTH_ERROR_RECOVER_PASSWORD, message,
                getString(R.string.error_title), getString(R.string.more_try_again), getString(R.string.forgot_password_faq));
        }
        // Tags not handled here are passed to the base class.
        return super.onCreateDialog(tag);
    }
}
