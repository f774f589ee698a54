/*
 * Shows the screen where the user enters a four-digit code sent to a phone number, submits it for
 * verification, and can resend the code or remove the number. The number arrives as a fragment
 * argument. onCreate registers an SMS receiver whose listener types a received short code into the
 * four fields, and registers baseResponseHandler so service results come back as toasts, dialogs
 * or a finished activity. One shared text watcher moves focus between the fields and submits once
 * the fourth field gets a character. Dialogs are built by tag in onCreateDialog and their clicks
 * are routed by numeric id; onDestroy undoes both registrations.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.android.interfaces.ShortCodeListener;
import com.gartabex.android.receiver.ShortCodeSmsReceiver;
import com.gartabex.android.view.FontableEditText;
import com.gartabex.user.VerificationService;
import com.gartabex.util.PhoneUtils;

import java.util.HashMap;

public class CheckPhoneVerificationFragment extends BaseFragment {

    public static String TAG = "CheckPhoneVerificationFragment";
    /**
     * Tag and id pairs: showDialog and dismissDialog use the tag strings, onCreateDialog builds
     * each tag's dialog with the matching id, and the click callbacks get that id back to know
     * which dialog was answered.
     */
    protected static final String TAG_DIALOG_PROGRESS = CheckPhoneVerificationFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    private static final String TAG_DIALOG_ERROR_PHONE_CONFLICT = CheckPhoneVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_PHONE_CONFLICT";
    private static final String TAG_DIALOG_ERROR_GENERAL = CheckPhoneVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_GENERAL";
    private static final String TAG_DIALOG_WRONG_CODE = CheckPhoneVerificationFragment.class.getPackage() + "TAG_DIALOG_WRONG_CODE";
    private static final String TAG_DIALOG_REMOVE_NUMBER = CheckPhoneVerificationFragment.class.getPackage() + "TAG_DIALOG_REMOVE_NUMBER";

    /**
     * Ids must stay distinct from one another, since the click callbacks switch on the id alone.
     */
    protected static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_ERROR_PHONE_CONFLICT = 2;
    private static final int ID_DIALOG_ERROR_GENERAL = 3;
    private static final int ID_DIALOG_WRONG_CODE = 4;
    private static final int ID_DIALOG_REMOVE_NUMBER = 5;

    /**
     * Four single-character code fields, filled left to right; their texts are joined in this
     * order to form the submitted code.
     */
    private FontableEditText firstCodeEditText;
    private FontableEditText secondCodeEditText;
    private FontableEditText thirdCodeEditText;
    private FontableEditText fourthCodeEditText;
    private TextView headerTextView;
    private Button resendPhoneVerificationButton;
    private Button deleteVerificationButton;
    /**
     * Phone number under verification, read from the fragment arguments in onCreateView and used
     * for the header, resend, confirm and delete calls.
     */
    private String addressValue;
    private ShortCodeSmsReceiver shortCodeReceiver;
    /**
     * Resend requests sent by this instance; with MAX_RETRIES at 2, the first two resend clicks
     * call the service and later clicks do nothing.
     */
    private int retries = 0;
    public static final int MAX_RETRIES = 2;
    /**
     * Set once an SMS code has been typed in automatically; while true, filling the fourth field
     * skips the manual-entry analytics event.
     */
    private boolean isAutomaticScrape = false;

    /**
     * Receives outcomes of verification service calls; registered in onCreate and removed in
     * onDestroy with this same instance.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler() {

        @Override
        protected void onSuccessfulCheckVerification(VerificationService.VerificationRequest request) {
            // Code accepted: log success, toast, then show a dialog whose OK button returns
            // RESULT_OK with VERIFIED set to true to the calling activity and closes it.
            if (request == VerificationService.VerificationRequest.VERIFY_CODE){

                HashMap<String, String> eventProperty = new HashMap<String, String>();
                eventProperty.put("screenname", "CheckPhoneVerificationFragment");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("verifyPhoneCodeSuccess", eventProperty);

                Toast.makeText(getActivity(), R.string.profile_number_added, Toast.LENGTH_SHORT).show();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getResources().getString(R.string.find_more_friends));
                alertDialog.setMessage(String.format(getResources().getString(R.string.verify_success_prompt), PhoneUtils.formatPhoneNumber(PhoneNumberUtil.getInstance(), addressValue)));
                alertDialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("VERIFIED", true);
                        getActivity().setResult(Activity.RESULT_OK,returnIntent);
                        getActivity().finish();
                    }
                });
                alertDialog.show();
            }else if(request == VerificationService.VerificationRequest.REQUEST_CODE){
                Toast.makeText(getActivity(), R.string.profile_number_verification_sent, Toast.LENGTH_SHORT).show();
            }else if(request == VerificationService.VerificationRequest.DELETE_CODE){
                Toast.makeText(getActivity(), R.string.profile_number_removed, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }

        @Override
        protected void onSuccessfulVerificationSent(String response) {
            super.onSuccessfulVerificationSent(response);
            Toast.makeText(getActivity(), R.string.profile_number_verification_sent, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onStart() {
            // Progress dialog covers the service call from start until onFinish hides it.
            showDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFinish() {
            // Handler() binds to the calling thread's Looper, so the dismissal runs on a later
            // pass of that thread's message queue instead of inside this callback.
            Handler dismissProgressHandler = new Handler();
            dismissProgressHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(TAG_DIALOG_PROGRESS);
                }
            });
        }

        @Override
        protected void onFailure(Object responseCode) {
            HashMap<String, String> eventProperty = new HashMap<String, String>();
            eventProperty.put("screenname", "CheckPhoneVerificationFragment");

            // Only enum error values are handled; any other response object shows no dialog and
            // logs nothing.
            if(responseCode instanceof VerificationService.VerificationErrorRequest){
                switch(((VerificationService.VerificationErrorRequest) responseCode)) {
                    // Each error shows its own dialog and logs the manual-entry event with a
                    // distinct note: WRONG_CODE logs "400", CONFLICT "409", and every other enum
                    // value shows the general error with "500".
                    case WRONG_CODE:
                    {
                        showDialog(TAG_DIALOG_WRONG_CODE);
                        eventProperty.put("note", "400");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("manualVerifyPhoneCode", eventProperty);
                        break;
                    }
                    case CONFLICT:
                    {
                        showDialog(TAG_DIALOG_ERROR_PHONE_CONFLICT);
                        eventProperty.put("note", "409");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("manualVerifyPhoneCode", eventProperty);
                        break;
                    }
                    default:
                    {
                        showDialog(TAG_DIALOG_ERROR_GENERAL);
                        eventProperty.put("note", "500");
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("manualVerifyPhoneCode", eventProperty);
                    }
                }
            }
        }
    };
    /**
     * One watcher serves all four fields and picks its action from which field has focus and
     * whether the changed text now holds one character or none, not from which field fired.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Forward step: a focused field that just got one character passes focus to the next
            // field.
            if (firstCodeEditText.hasFocus() && editable.toString().length() == 1) {
                secondCodeEditText.requestFocus();
            } else if (secondCodeEditText.hasFocus() && editable.toString().length() == 1) {
                thirdCodeEditText.requestFocus();
            } else if (thirdCodeEditText.hasFocus() && editable.toString().length() == 1) {
                fourthCodeEditText.requestFocus();
            }
            else if (fourthCodeEditText.hasFocus() && editable.toString().length() == 1) {
                // Fourth field filled: the four texts are joined in field order, so 1, 2, 3, 4
                // gives "1234", and sent with addressValue for confirmation; the outcome returns
                // through baseResponseHandler. Earlier fields are not checked for being filled.
                if (!isAutomaticScrape){
                    HashMap<String, String> eventProperty = new HashMap<String, String>();
                    eventProperty.put("screenname", "CheckPhoneVerificationFragment");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("manualVerifyPhoneCode", eventProperty);
                }

                String enteredCode = firstCodeEditText.getText().toString() + secondCodeEditText.getText().toString() + thirdCodeEditText.getText().toString()
                        + fourthCodeEditText.getText().toString();
                gartaBexAPI.getVerificationService().confirmPhoneVerification(addressValue, enteredCode);
            } else if (secondCodeEditText.hasFocus() && editable.toString().length() == 0) {
                // Backward step: a focused field that was just emptied passes focus to the
                // previous field, leaving that field's text as it is.
                firstCodeEditText.requestFocus();
            } else if (thirdCodeEditText.hasFocus() && editable.toString().length() == 0) {
                secondCodeEditText.requestFocus();
            } else if (fourthCodeEditText.hasFocus() && editable.toString().length() == 0) {
                thirdCodeEditText.requestFocus();
            }
        }
    };

    /**
     * Stores the phone number under the same key onCreateView reads back; the address is not
     * checked here.
     */
    public static Fragment newInstance(String address) {
        Fragment mine = new CheckPhoneVerificationFragment();
        Bundle args = new Bundle();
        args.putString("com.gartabex.android.AUTHENTICATION",address);
        mine.setArguments(args);
        return mine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receiver and handler are registered in onCreate, before the view exists; the receiver's
        // listener writes into the code fields that onCreateView binds.
        shortCodeReceiver = new ShortCodeSmsReceiver(shortCodeListener);
        IntentFilter intent = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Android delivers ordered broadcasts to higher-priority receivers first, so this value
        // orders this receiver ahead of receivers with a lower priority.
        intent.setPriority(1337);
        getActivity().registerReceiver(shortCodeReceiver, intent);
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips the unregister when no receiver was created.
        if(shortCodeReceiver != null) {
            getActivity().unregisterReceiver(shortCodeReceiver);
        }
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_phone_verifications, container, false);
        // Read before the setup calls below, since setHeaderText and the click listeners use
        // addressValue.
        addressValue = getArguments().getString("com.gartabex.android.AUTHENTICATION");
        setActionBar();
        // Views must be bound before setUpListener and setHeaderText, which use the fields.
        bindUiElements(view);
        setUpListener();
        setHeaderText();
        return view;
    }

    private void setHeaderText() {

        // The formatted number fills the placeholder in the resource string, and the result is
        // parsed as HTML so markup in the resource is rendered in the header.
        headerTextView.setText(Html.fromHtml(String.format(getString(R.string.access_code_sent), PhoneUtils.formatPhoneNumber(addressValue))));
    }

    private void setUpListener() {
        firstCodeEditText.addTextChangedListener(textWatcher);
        secondCodeEditText.addTextChangedListener(textWatcher);
        thirdCodeEditText.addTextChangedListener(textWatcher);
        fourthCodeEditText.addTextChangedListener(textWatcher);

        // Delete on an already empty field clears and focuses the previous field, so one key press
        // removes the prior digit; a delete that empties a non-empty field is handled by the
        // watcher's backward step instead. Every path returns false.
        secondCodeEditText.setOnKeyDispatched(new FontableEditText.KeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (secondCodeEditText.getText().length() == 0){
                        firstCodeEditText.setText("");
                        firstCodeEditText.requestFocus();
                        return false;
                    }
                }
                return false;
            }
        });

        thirdCodeEditText.setOnKeyDispatched(new FontableEditText.KeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (thirdCodeEditText.getText().length() == 0){
                        secondCodeEditText.setText("");
                        secondCodeEditText.requestFocus();
                        return false;
                    }
                }
                return false;
            }
        });

        fourthCodeEditText.setOnKeyDispatched(new FontableEditText.KeyEventListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (fourthCodeEditText.getText().length() == 0){
                        thirdCodeEditText.setText("");
                        thirdCodeEditText.requestFocus();
                        return false;
                    }
                }
                return false;
            }
        });

        resendPhoneVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry cap: retries goes from 0 to 1 to 2 over the first two clicks; at 2 the
                // check fails and later clicks are ignored. The count starts again at 0 in each
                // new fragment instance.
                if (retries < MAX_RETRIES){
                    gartaBexAPI.getVerificationService().verifyAddress(addressValue, VerificationService.VerificationType.PHONE, true);
                    retries ++;
                }
            }
        });

        deleteVerificationButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Nothing is deleted here; deletion waits for the confirm button, handled in
                // onPositiveOrNeutralClicked.
                showDialog(TAG_DIALOG_REMOVE_NUMBER);
            }
        });
    }

    private void bindUiElements(View view) {
        firstCodeEditText = (FontableEditText) view.findViewById(R.id.first_code_editText);
        secondCodeEditText = (FontableEditText) view.findViewById(R.id.second_code_editText);
        thirdCodeEditText = (FontableEditText) view.findViewById(R.id.third_code_editText);
        fourthCodeEditText = (FontableEditText) view.findViewById(R.id.fourth_code_editText);

        headerTextView = (TextView) view.findViewById(R.id.header_textView);

        resendPhoneVerificationButton = (Button) view.findViewById(R.id.resend_phone);
        deleteVerificationButton = (Button) view.findViewById(R.id.remove_phone);

    }

    private void setActionBar() {
        this.setHasOptionsMenu(false);

        // Requires the host activity to be both an AppCompatActivity and a BaseActivity; otherwise
        // these casts throw ClassCastException.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ((BaseActivity) appCompatActivity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(appCompatActivity);
        // A custom title view replaces the standard action bar title, which is hidden below.
        View titleView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        //Overriden to have the title on the left side of the actionbar
        ActionBar.LayoutParams titleLayout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(titleView, titleLayout);

        TextView activityTitle = (TextView) titleView.findViewById(R.id.actionbar_title);
        activityTitle.setText(R.string.check_phone_verification_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        activityTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping the title navigates up to the parent activity declared for this
                // activity, then runs the back transition.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });

    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            // Progress dialog is built with no message text.
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);

        }else if(TAG_DIALOG_ERROR_PHONE_CONFLICT.equals(tag)){
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_PHONE_CONFLICT, getString(R.string.error_pstn_conflict), getString(R.string.error_title), getString(R.string.btn_ok));

        }else if(TAG_DIALOG_ERROR_GENERAL.equals(tag)){
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL, getString(R.string.error_message_general), getString(R.string.error_title), getString(R.string.btn_ok));

        }else if(TAG_DIALOG_WRONG_CODE.equals(tag)){
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_WRONG_CODE, getString(R.string.error_wrong_code), getString(R.string.error_wrong_code_title), getString(R.string.btn_ok));

        }else if(TAG_DIALOG_REMOVE_NUMBER.equals(tag)){
            // Remove dialog takes two button labels, cancel and confirm, while the error dialogs
            // take only an OK label.
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_REMOVE_NUMBER, getString(R.string.remove_number_message), getString(R.string.remove_number_title), getString(R.string.remove_cancel), getString(R.string.remove_number_confirm));
        }

        // Tags not listed above fall through to the superclass.
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment customDialogFragment, int dialogId) {
        // Error dialogs are only dismissed and return without reaching the superclass. Confirming
        // removal calls deleteVerification, whose success toasts and finishes through
        // baseResponseHandler, then continues to the superclass call. Unknown ids go straight to
        // the superclass.
        switch (dialogId) {
            case ID_DIALOG_ERROR_PHONE_CONFLICT: {
                dismissDialog(TAG_DIALOG_ERROR_PHONE_CONFLICT);
                return;
            }
            case ID_DIALOG_ERROR_GENERAL: {
                dismissDialog(TAG_DIALOG_ERROR_GENERAL);
                return;
            }
            case ID_DIALOG_WRONG_CODE: {
                dismissDialog(TAG_DIALOG_WRONG_CODE);
                return;
            }
            case ID_DIALOG_REMOVE_NUMBER: {
                gartaBexAPI.getVerificationService().deleteVerification(addressValue);
                dismissDialog(TAG_DIALOG_REMOVE_NUMBER);
                break;
            }
        }

        super.onPositiveOrNeutralClicked(customDialogFragment, dialogId);
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment customDialogFragment, int dialogId){
        // Default is listed first but matches only ids other than ID_DIALOG_REMOVE_NUMBER;
        // cancelling the remove dialog just dismisses it, without the superclass call.
        switch (dialogId){
            default:{
                super.onNegativeClicked(customDialogFragment, dialogId);
                break;
            }
            case ID_DIALOG_REMOVE_NUMBER:{
                dismissDialog(TAG_DIALOG_REMOVE_NUMBER);
            }
        }

    }

    /**
     * Fills the code fields from a short code handed over by the SMS receiver.
     */
    ShortCodeListener shortCodeListener = new ShortCodeListener() {
        @Override
        public void onShortCodeReceived(String shortCode) {
            isAutomaticScrape = true;
            char[] automaticCode = shortCode.toCharArray();

            // Focus starts on the first field so each setText triggers the watcher's forward step:
            // "5823" puts 5 in the first field and moves focus to the second, and so on until 3 in
            // the fourth field submits "5823". A code shorter than four characters submits
            // nothing; characters after the fourth are ignored.
            firstCodeEditText.requestFocus();
            int i = 0;
            for (char code : automaticCode) {
                switch (i) {
                    case 0:{ firstCodeEditText.setText(String.valueOf(code));break; }
                    case 1:{ secondCodeEditText.setText(String.valueOf(code));break; }
                    case 2:{ thirdCodeEditText.setText(String.valueOf(code));break; }
                    case 3:{ fourthCodeEditText.setText(String.valueOf(code));break; }
                    default:break;
                }
                i++;
            }
            // Logged after the loop, so it follows the confirm call issued when the fourth digit
            // was set.
            HashMap<String, String> eventProperty = new HashMap<String, String>();
            eventProperty.put("screenname", "CheckPhoneVerificationFragment");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("verifyPhoneScrapeCode", eventProperty);
        }
    };

}
