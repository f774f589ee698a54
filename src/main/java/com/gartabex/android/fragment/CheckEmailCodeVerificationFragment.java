/*
 * Lets the user confirm an email address with a four-digit code, either typed into four
 * single-character fields or filled in from an incoming SMS caught by a broadcast receiver.
 * Entering a digit in the fourth field joins the four fields and sends the code, with the address
 * from the fragment arguments, to the verification service. The service answers through a handler
 * registered in onCreate and removed in onDestroy. That handler shows a progress dialog while a
 * request runs, then success toasts or error dialogs chosen by tag. Dialogs are built by tag in
 * onCreateDialog and their clicks come back by numeric id, so each tag and id pair must stay
 * matched.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.interfaces.ShortCodeListener;
import com.gartabex.android.receiver.ShortCodeSmsReceiver;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.user.VerificationService;

import java.util.HashMap;

public class CheckEmailCodeVerificationFragment extends BaseFragment {

    /**
     * Cap on resend requests per fragment instance; with 2, a third click on the resend button
     * does nothing.
     */
    public static final int MAX_RETRIES = 2;

    /**
     * Numeric dialog ids handed to each dialog and returned in onPositiveOrNeutralClicked; each
     * one pairs with the tag of the same name below.
     */
    private static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_ERROR_EMAIL_CONFLICT = 2;
    private static final int ID_DIALOG_ERROR_GENERAL = 3;
    private static final int ID_DIALOG_WRONG_CODE = 4;
    private static final int ID_DIALOG_REMOVE_EMAIL = 5;
    public static String TAG = "CheckEmailCodeVerificationFragment";
    static final String TAG_DIALOG_PROGRESS = CheckEmailCodeVerificationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    static final String TAG_DIALOG_ERROR_EMAIL_CONFLICT = CheckEmailCodeVerificationFragment.class.getPackage()
            + "TAG_DIALOG_ERROR_EMAIL_CONFLICT";
    static final String TAG_DIALOG_ERROR_GENERAL = CheckEmailCodeVerificationFragment.class.getPackage()
            + "TAG_DIALOG_ERROR_GENERAL";
    static final String TAG_DIALOG_WRONG_CODE = CheckEmailCodeVerificationFragment.class.getPackage()
            + "TAG_DIALOG_WRONG_CODE";
    private static final String TAG_DIALOG_REMOVE_EMAIL = CheckEmailCodeVerificationFragment.class.getPackage()
            + "TAG_DIALOG_REMOVE_NUMBER";
    /**
     * Read from the arguments in onCreateView and used for the header, code confirmation, resend,
     * removal and the success prompt.
     */
    String emailValue;
    private int retries = 0;
    /**
     * Set to true by the SMS listener before it fills the fields, so the watcher skips the
     * manual-entry event; nothing in this class sets it back to false.
     */
    private boolean isAutomaticScrape = false;
    private ShortCodeSmsReceiver shortCodeReceiver;
    private FontableEditText firstCodeEditText;
    private FontableEditText secondCodeEditText;
    private FontableEditText thirdCodeEditText;
    private FontableEditText fourthCodeEditText;
    private TextView headerTextView;
    private Button resendEmailVerificationButton;
    private Button deleteVerificationButton;

    /**
     * Receives every verification service callback while registered and tells the three request
     * kinds apart by the VerificationRequest value.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler() {

        @Override
        protected void onSuccessfulCheckVerification(VerificationService.VerificationRequest verificationRequest) {
            // A confirmed code logs an event, shows a toast and opens a prompt whose OK returns
            // RESULT_OK with VERIFIED set to true before the activity finishes, so the caller can
            // see that verification finished.
            if (verificationRequest == VerificationService.VerificationRequest.VERIFY_CODE) {

                final HashMap<String, String> settings = new HashMap<>();
                settings.put("screenname", "CheckEmailCodeVerificationFragment");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("verifyEmailCodeSuccess", settings);

                Toast.makeText(getActivity(), R.string.profile_email_added, Toast.LENGTH_SHORT).show();
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.find_more_friends));
                builder.setMessage(String.format(getResources().getString(R.string.verify_success_prompt), emailValue));
                builder.setPositiveButton(getResources().getString(R.string.btn_ok), (dialog, which) -> {
                    final Intent intent = new Intent();
                    intent.putExtra("VERIFIED", true);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                });
                builder.show();
            } else if (verificationRequest == VerificationService.VerificationRequest.REQUEST_CODE) {

                Toast.makeText(getActivity(), R.string.profile_email_verification_sent, Toast.LENGTH_SHORT).show();
            } else if (verificationRequest == VerificationService.VerificationRequest.DELETE_CODE) {

                Toast.makeText(getActivity(), R.string.profile_email_removed, Toast.LENGTH_SHORT).show();
                // A successful removal closes the activity without setting a result here.
                getActivity().finish();
            }

        }

        @Override
        protected void onSuccessfulVerificationSent(String address) {
            super.onSuccessfulVerificationSent(address);

            Toast.makeText(getActivity(), R.string.profile_email_verification_sent, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onStart() {
            // Every request opens the progress dialog; onFinish and any OK click in
            // onPositiveOrNeutralClicked close it.
            showDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFinish() {
            // The Handler is bound to the current thread's looper, so the dismissal runs on a
            // later pass of its message loop instead of inside this callback.
            new Handler().post(() -> dismissDialog(TAG_DIALOG_PROGRESS));
        }

        @Override
        protected void onFailure(Object error) {

            // Shared event data; each error case below adds a "note" of 409, 400 or 500 before
            // logging.
            final HashMap<String, String> verifydat = new HashMap<String, String>();
            verifydat.put("screenname", "CheckEmailCodeVerificationFragment");

            // Errors that are not a VerificationErrorRequest show the general error dialog and log
            // no event. The progress dialog is still closed by onFinish.
            if (error instanceof VerificationService.VerificationErrorRequest) {
                final VerificationService.VerificationErrorRequest errorRequest = (VerificationService.VerificationErrorRequest) error;
                // CONFLICT opens a dialog whose OK also finishes the activity, WRONG_CODE opens a
                // dialog that only closes itself, and any other value falls back to the general
                // error dialog.
                switch (errorRequest) {
                    case CONFLICT:
                        showDialog(TAG_DIALOG_ERROR_EMAIL_CONFLICT);
                        verifydat.put("note", "409");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                                .buildLogEvent("manualVerifyEmailCode",verifydat);
                        break;
                    case WRONG_CODE:
                        showDialog(TAG_DIALOG_WRONG_CODE);
                        verifydat.put("note", "400");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                                .buildLogEvent("manualVerifyEmailCode",verifydat);
                        break;
                    default:
                        showDialog(TAG_DIALOG_ERROR_GENERAL);
                        verifydat.put("note", "500");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                                .buildLogEvent("manualVerifyEmailCode",verifydat);
                        break;
                }
            } else {
                showDialog(TAG_DIALOG_ERROR_GENERAL);
            }
        }
    };
    /**
     * One watcher serves all four fields. The Editable does not say which field changed, so
     * hasFocus on each field picks the branch. Typing "7" into the second field gives length 1
     * with the second field focused, which moves focus to the third.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            //once a digit is entered move to the next text field
            if (firstCodeEditText.hasFocus() && s.toString().length() == 1) {
                secondCodeEditText.requestFocus();
            } else if (secondCodeEditText.hasFocus() && s.toString().length() == 1) {
                thirdCodeEditText.requestFocus();
            } else if (thirdCodeEditText.hasFocus() && s.toString().length() == 1) {
                fourthCodeEditText.requestFocus();
            }
            //once the 4th digit is inserted we can check if the code is the right one
            else if (fourthCodeEditText.hasFocus() && s.toString().length() == 1) {

                final HashMap<String, String> mandat = new HashMap<String, String>();
                if(!isAutomaticScrape) {

                    mandat.put("screenname", "CheckEmailCodeVerificationFragment");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper()
                                .buildLogEvent("manualVerifyEmailCode", mandat);
                }

                final String code = firstCodeEditText.getText().toString()
                        + secondCodeEditText.getText().toString()
                        + thirdCodeEditText.getText().toString()
                        + fourthCodeEditText.getText().toString();

                gartaBexAPI.getVerificationService().confirmEmailCodeVerification(emailValue, code);

                //on remove move to the previous text field
            } else if (secondCodeEditText.hasFocus() && s.toString().length() == 0) {
                firstCodeEditText.requestFocus();
            } else if (thirdCodeEditText.hasFocus() && s.toString().length() == 0) {
                secondCodeEditText.requestFocus();
            } else if (fourthCodeEditText.hasFocus() && s.toString().length() == 0) {
                thirdCodeEditText.requestFocus();
            }
        }
    };

    /**
     * Fills the fields from a received code by calling setText while the focus chain advances.
     * With "4821", setting "4" in the focused first field moves the watcher to the second field,
     * and so on, until "1" in the fourth field submits "4821". Characters after the fourth match
     * no case. A shorter code never reaches the fourth field, so it is not submitted.
     */
    ShortCodeListener shortCodeListener = new ShortCodeListener() {
        @Override
        public void onShortCodeReceived(String shortCode) {
            //Fill in the editexts
            isAutomaticScrape = true;
            firstCodeEditText.requestFocus();
            final char[] chars = shortCode.toCharArray();
            int charIndex = 0;
            for (char c : chars) {
                switch (charIndex) {
                    case 0:
                        firstCodeEditText.setText(String.valueOf(c));
                        break;
                    case 1:
                        secondCodeEditText.setText(String.valueOf(c));
                        break;
                    case 2:
                        thirdCodeEditText.setText(String.valueOf(c));
                        break;
                    case 3:
                        fourthCodeEditText.setText(String.valueOf(c));
                        break;
                }
                charIndex++;
            }
            final HashMap<String, String> scrdat = new HashMap<String, String>();
            scrdat.put("screenname", "CheckEmailCodeVerificationFragment");
            // Logged after the loop, so for a full four-character code the confirmation request
            // has already gone out.
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("verifyEmailScrapeCode", scrdat);

        }
    };

    /**
     * Stores the address and the removal flag under the argument keys; onCreateView reads the
     * address back with the same key.
     */
    public static Fragment newInstance(String emailAddress, boolean allowRemoval) {

        final CheckEmailCodeVerificationFragment fragment = new CheckEmailCodeVerificationFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("com.gartabex.android.AUTHENTICATION", emailAddress);
        arguments.putBoolean("com.gartabex.android.AUTHENTICATION_BUNDLE_ALLOW_REMOVAL", allowRemoval);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver lives from onCreate to onDestroy and passes SMS_RECEIVED broadcasts to
        // shortCodeListener. The filter priority orders it against other receivers of that ordered
        // broadcast, and higher values receive it earlier.
        shortCodeReceiver = new ShortCodeSmsReceiver(shortCodeListener);
        final IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.setPriority(1337);
        getActivity().registerReceiver(shortCodeReceiver, filter);

        // Must stay paired with the unregister call in onDestroy, or the handler would keep
        // getting callbacks after the fragment is gone.
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the unregister call in case onCreate never created the receiver.
        if (shortCodeReceiver != null) {
            getActivity().unregisterReceiver(shortCodeReceiver);
        }

        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_check_email_code_verifications, container, false);

        // Must be read before setHeaderText, which formats it into the header. Views must be bound
        // before setUpListener and setHeaderText use them.
        emailValue = getArguments().getString("com.gartabex.android.AUTHENTICATION");

        setActionBar();
        bindUiElements(rootView);
        setUpListener();
        setHeaderText();

        return rootView;
    }

    private void setHeaderText() {
        // The string resource takes the address as its format argument and is parsed as HTML, so
        // markup in the resource renders as styled text.
        headerTextView.setText(Html.fromHtml(String.format(getString(R.string.access_code_sent), emailValue)));
    }

    private void setUpListener() {

        firstCodeEditText.addTextChangedListener(textWatcher);
        secondCodeEditText.addTextChangedListener(textWatcher);
        thirdCodeEditText.addTextChangedListener(textWatcher);
        fourthCodeEditText.addTextChangedListener(textWatcher);

        // Delete on an empty field changes no text, so the watcher never sees it. This hook clears
        // the previous field instead. The setText("") call fires the watcher while this field
        // still has focus, which runs its length-0 branch and focuses the earlier field. The
        // explicit requestFocus repeats that.
        secondCodeEditText.setOnKeyDispatched(event -> {
            //delete pressed and textfield is empty
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && secondCodeEditText.getText().length() == 0) {
                firstCodeEditText.setText("");
                firstCodeEditText.requestFocus();
                return false;
            }
            return false;
        });
        thirdCodeEditText.setOnKeyDispatched(event -> {
            //delete pressed and textfield is empty
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && thirdCodeEditText.getText().length() == 0) {
                secondCodeEditText.setText("");
                secondCodeEditText.requestFocus();
                return false;
            }
            return false;
        });
        fourthCodeEditText.setOnKeyDispatched(event -> {
            //delete pressed and textfield is empty
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && fourthCodeEditText.getText().length() == 0) {
                thirdCodeEditText.setText("");
                thirdCodeEditText.requestFocus();
                return false;
            }
            return false;
        });
        // retries only grows when a request is actually sent, so at most MAX_RETRIES resends
        // happen per instance.
        resendEmailVerificationButton.setOnClickListener(view -> {
            if (retries < MAX_RETRIES) {
                gartaBexAPI.getVerificationService().verifyAddress(emailValue, VerificationService.VerificationType.EMAIL_CODE, true);
                retries++;
            }
        });

        deleteVerificationButton.setOnClickListener(view -> {
            // Only asks for confirmation; the removal request is sent from
            // onPositiveOrNeutralClicked when the dialog's confirm button is pressed.
            showDialog(TAG_DIALOG_REMOVE_EMAIL);
        });

    }

    private void bindUiElements(View rootView) {
        firstCodeEditText = (FontableEditText) rootView.findViewById(R.id.first_code_editText);
        secondCodeEditText = (FontableEditText) rootView.findViewById(R.id.second_code_editText);
        thirdCodeEditText = (FontableEditText) rootView.findViewById(R.id.third_code_editText);
        fourthCodeEditText = (FontableEditText) rootView.findViewById(R.id.fourth_code_editText);
        headerTextView = (TextView) rootView.findViewById(R.id.header_textView);
        resendEmailVerificationButton = (Button) rootView.findViewById(R.id.resend_email_code);
        deleteVerificationButton = (Button) rootView.findViewById(R.id.remove_email);
    }

    /**
     * Casts the host to both AppCompatActivity and BaseActivity, so the fragment must sit in an
     * activity that is both. It swaps the default title for a custom one-line view.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        final AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        ((BaseActivity) compatActivity).setHomeButtonVisibility(true, true);

        final ActionBar actionBar = compatActivity.getSupportActionBar();
        final View customView = LayoutInflater.from(compatActivity).inflate(R.layout.actionbar_custom_single_line, null);
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        actionBar.setCustomView(customView, layoutParams);

        final TextView titleTextView = (TextView) customView.findViewById(R.id.actionbar_title);

        // show custom view and hide title
        titleTextView.setText(R.string.check_email_verification_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        titleTextView.setOnClickListener(v -> {
            // Uses the parent activity declared for the host to build the up intent, then
            // navigates there and plays the back transition.
            final Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
            NavUtils.navigateUpTo(getActivity(), upIntent);
            doBackTransition(getActivity());
        });
    }

    /**
     * Maps each tag passed to showDialog to a dialog carrying the matching id. The progress dialog
     * gets a null message. Tags not listed here are left to the superclass.
     */
    @Override
    protected DialogFragment onCreateDialog(String tag) {

        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (TAG_DIALOG_ERROR_EMAIL_CONFLICT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_EMAIL_CONFLICT, getString(R.string.error_email_conflict), getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_GENERAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL, getString(R.string.error_message_general), getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_REMOVE_EMAIL.equals(tag)) {
            // The remove dialog has cancel and confirm buttons; confirm reaches
            // onPositiveOrNeutralClicked and cancel reaches onNegativeClicked.
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_REMOVE_EMAIL,
                    getString(R.string.remove_email_message, getString(R.string.app_name)),
                    getString(R.string.remove_number_title), getString(R.string.remove_cancel), getString(R.string.remove_number_confirm));
        } else if (TAG_DIALOG_WRONG_CODE.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_WRONG_CODE, getString(R.string.error_wrong_code), getString(R.string.error_wrong_code_title),
                    getString(R.string.btn_ok));
        }
        return super.onCreateDialog(tag);
    }

    /**
     * Closes the progress dialog first on every click, then acts by id. The error and wrong-code
     * cases return early and skip the superclass. The remove case and unknown ids fall through to
     * it.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId) {

        dismissDialog(TAG_DIALOG_PROGRESS);
        switch (dialogId) {
            case ID_DIALOG_ERROR_GENERAL:
                dismissDialog(TAG_DIALOG_ERROR_GENERAL);
                return;
            case ID_DIALOG_ERROR_EMAIL_CONFLICT:
                // A conflict means the address cannot be added here, so accepting the dialog also
                // closes the activity.
                dismissDialog(TAG_DIALOG_ERROR_EMAIL_CONFLICT);
                getActivity().finish();
                return;
            case ID_DIALOG_WRONG_CODE:
                dismissDialog(TAG_DIALOG_WRONG_CODE);
                return;
            case ID_DIALOG_REMOVE_EMAIL:
                // Starts removal; the handler's DELETE_CODE success branch then shows a toast and
                // finishes the activity.
                gartaBexAPI.getVerificationService().deleteVerification(emailValue);

                dismissDialog(TAG_DIALOG_REMOVE_EMAIL);
                break;
        }
        super.onPositiveOrNeutralClicked(dialog, dialogId);
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        // Closes whichever dialog was cancelled by its own tag, for example the remove
        // confirmation, so no id-to-tag lookup is needed here.
        dismissDialog(dialog.getTag());
        super.onNegativeClicked(dialog, dialogId);
    }

}
