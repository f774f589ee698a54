/*
 * Lets the user pick a country and type a local number, builds a full international number from
 * the two, and asks the verification service to send a code to it. The country list and the
 * selected index drive both the send button's enabled state and the number that is built, so every
 * change to either re-runs validation. A response handler registered for the fragment's lifetime
 * shows a progress dialog while a request runs, then either opens the code entry screen or shows
 * one of three error dialogs chosen by tag. When created with an address argument, the fragment
 * also offers to verify that address straight away.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.CheckPhoneVerificationActivity;
import com.gartabex.android.adapter.CountryPickerArrayAdapter;
import com.gartabex.android.handler.VerificationResponseHandler;
import com.gartabex.data.Tptn;
import com.gartabex.user.VerificationService;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

public class PhoneVerificationFragment extends BaseFragment {

    /**
     * Tags name the dialogs shown through showDialog and dismissDialog; onCreateDialog maps each
     * tag to a dialog, so each tag must stay distinct from the others.
     */
    private static final String TAG_DIALOG_PROGRESS = BaseAuthenticationFragment.class.getSimpleName()
            + "TAG_DIALOG_PROGRESS";
    private static final String TAG_DIALOG_ERROR_PHONE_CONFLICT = EmailVerificationFragment.class.getPackage()
            + "TAG_DIALOG_ERROR_PHONE_CONFLICT";
    private static final String TAG_DIALOG_ERROR_GENERAL = EmailVerificationFragment.class.getPackage()
            + "TAG_DIALOG_ERROR_GENERAL";
    private static final String TAG_DIALOG_ERROR_ALREADY_EXISTS = EmailVerificationFragment.class.getPackage() + "TAG_DIALOG_ERROR_ALREADY_EXISTS";

    /**
     * Ids are passed into each dialog and come back in onPositiveOrNeutralClicked, which uses them
     * to decide which dialog to close and what to do next.
     */
    private static final int ID_DIALOG_PROGRESS = 1;
    private static final int ID_DIALOG_ERROR_PHONE_CONFLICT = 2;
    private static final int ID_DIALOG_ERROR_GENERAL = 3;
    private static final int ID_DIALOG_ERROR_ALREADY_EXISTS = 4;

    private static final String VERIFICATION_ADDRESS = "VERIFICATION_ADDRESS";

    private Spinner countrySpinner;
    private EditText phoneEditText;
    private TextView countryTextView;
    private String[] countryCodes;
    private String[] countryNames;

    private Button sendPhone;

    /**
     * Index into countryCodes and countryNames; it stays 0 (the first country) until
     * setInitialSpinner or the spinner listener sets it.
     */
    private int selectedCountry;

    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Filled with the same entries as countryCodes; the TreeSet keeps them sorted and drops
     * duplicates.
     */
    private TreeSet<String> validCountryCodes;

    /**
     * The address goes into the arguments, so it survives fragment re-creation; onCreateView reads
     * it to decide whether to show the verify prompt.
     */
    public static Fragment newInstance(final String address) {
        final Fragment fragment = new PhoneVerificationFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(VERIFICATION_ADDRESS, address);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstance() {
        return new PhoneVerificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is registered for the whole fragment lifetime and removed in onDestroy;
        // keeping the two calls paired stops service callbacks from reaching a destroyed fragment
        // whose getActivity() would be null.
        gartaBexAPI.getVerificationService().registerVerificationListener(baseResponseHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getVerificationService().unRegisterVerificationListeners(baseResponseHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_phone_verification, container, false);
        // The phone utility must be set before the spinner calls below, because the selection
        // listener and checkEnableSave both use it.
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();

        // Order matters: views must be bound before the spinner is filled, and the spinner must
        // have its adapter before setInitialSpinner selects a position.
        bindUiElements(view);
        setActionBar();
        populateCountrySpinner();
        setInitialSpinner();
        setUpListeners();

        // The prompt appears only when a non-null address was supplied; newInstance() with no
        // argument skips it.
        if (getArguments() != null && getArguments().containsKey(VERIFICATION_ADDRESS)
                && getArguments().getString(VERIFICATION_ADDRESS) != null) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getResources().getString(R.string.find_more_friends));
            dialog.setMessage(getResources().getString(R.string.verify_phone_prompt));
            dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The address argument is converted to E.164 before sending, and this path
                    // passes true as the third argument where the manual send button passes false.
                    gartaBexAPI.getVerificationService()
                            .verifyAddress(PhoneUtils.getPhoneNumberE164(getArguments().getString(VERIFICATION_ADDRESS)),
                                    VerificationService.VerificationType.PHONE, true);
                }
            });
            dialog.show();

        }

        return view;
    }

    /**
     * Sets the starting country from the user's country code by a case-insensitive match against
     * the supported codes.
     */
    private void setInitialSpinner() {
        // The button starts disabled and is enabled only once checkEnableSave finds a valid
        // number.
        sendPhone.setEnabled(false);
        String countryCode = Util.getCountryCode(gartaBexAPI).getAlpha2();
        // The loop does not break, so if a code appeared twice the last match would win; with no
        // match selectedCountry keeps its previous value.
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCodes[i].equalsIgnoreCase(countryCode)) {
                selectedCountry = i;
            }
        }
        countrySpinner.setSelection(selectedCountry);
    }

    private void setUpListeners() {
        countryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text view stands in for the spinner's visible face, so tapping it opens the
                // spinner's dropdown.
                countrySpinner.performClick();
            }
        });
        sendPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is "+", then the calling code of the selected region, then the typed
                // text; for example region "US" (code 1) and typed "5551234567" give
                // "+15551234567".
                final String phoneNumber = "+" + phoneNumberUtil.getCountryCodeForRegion(countryCodes[selectedCountry])
                        + phoneEditText.getText().toString();

                // If the number you are entering is already registered to your profile then
                // you should not be able to enter/submit it in the PhoneVerificationFragment.
                boolean isOwnTptn = checkForOwnTptnValidation(PhoneUtils.getPhoneNumberE164(phoneNumber));
                // A number that matches one of the user's own numbers is rejected even if it is
                // valid; that case gets its own message, checked first.
                if ((!PhoneUtils.isValidPhoneNumber(phoneNumber)) || (isOwnTptn)) {

                    if (isOwnTptn) {
                        Toast.makeText(getActivity(), R.string.nptn_matchable_verification_error_message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.message_pstn_incorrect, Toast.LENGTH_SHORT).show();
                    }


                } else {
                    final HashMap<String, String> settings = new HashMap<>();
                    settings.put("screenname", "PhoneVerificationFragment");
                    // The analytics event is logged only when a request is actually sent, not on
                    // rejected input.
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("manualAddPhoneMatchable", settings);
                    gartaBexAPI.getVerificationService().verifyAddress(PhoneUtils.getPhoneNumberE164(phoneNumber),
                            VerificationService.VerificationType.PHONE, false);
                }
            }
        });

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEnableSave();
            }
        });

    }

    /**
     * Check to see if the Tptn is already registered to your Persona to avoid adding your number again.
     * This would result in an error.
     * @return True | False
     */
    private boolean checkForOwnTptnValidation(String phoneNumber) {

        // Returns false when no user is logged in; otherwise compares the given number,
        // case-insensitively, with each non-null number of the current persona and returns true on
        // the first match.
        if (gartaBexAPI.getUserService().isLoggedIn()) {
            for (Tptn tptn : gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns()) {
                if (tptn != null) {
                    if (tptn.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the number exactly as the send handler does, so the button's enabled state matches
     * what would be sent.
     */
    private void checkEnableSave() {
        final String phoneNumber = "+"
                + phoneNumberUtil.getCountryCodeForRegion(countryCodes[selectedCountry])
                + phoneEditText.getText().toString();
        sendPhone.setEnabled(PhoneUtils.isValidPhoneNumber(phoneNumber));
    }

    private void populateCountrySpinner() {
        validCountryCodes = new TreeSet<>();
        countryNames = getResources().getStringArray(R.array.country_names_supported);
        countryCodes = getResources().getStringArray(R.array.country_codes_supported);
        // The country names and codes are two parallel resource arrays; position i in one must
        // describe the same country as position i in the other.
        validCountryCodes.addAll(Arrays.asList(countryCodes));
        CountryPickerArrayAdapter spinnerAdapter = new CountryPickerArrayAdapter(getActivity().getApplicationContext(), countryCodes, countryNames);
        countrySpinner.setAdapter(spinnerAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Storing the position here is what the send handler and checkEnableSave read
                // later.
                selectedCountry = position;
                int countryCode = phoneNumberUtil.getCountryCodeForRegion(countryCodes[position]);
                // Shows the calling code and name, for example "+44 United Kingdom", then
                // revalidates because the same typed digits may be valid for one country and
                // invalid for another.
                countryTextView.setText("+" + countryCode + " " + countryNames[position]);
                checkEnableSave();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindUiElements(View view) {
        countryTextView = (TextView) view.findViewById(R.id.country);
        countrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
        sendPhone = (Button) view.findViewById(R.id.send_phone);
        phoneEditText = (EditText) view.findViewById(R.id.phone_editText);
    }

    /**
     * Requires the host activity to be both an AppCompatActivity and a BaseActivity, because of
     * the casts below.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        final ActionBar actionBar = activity.getSupportActionBar();

        LayoutInflater mInflater = LayoutInflater.from(activity);
        // Replaces the standard action bar title with a one-line custom view whose title text,
        // when tapped, closes the activity.
        View customView = mInflater.inflate(R.layout.actionbar_custom_single_line, null);

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionBar.setCustomView(customView, layout);
        actionBar.setElevation(0f);

        TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
        title.setText(R.string.phone_verification_title);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Returns the dialog for each of the four tags; unknown tags fall through to the base class.
     */
    @Override
    protected DialogFragment onCreateDialog(final String tag) {
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (TAG_DIALOG_ERROR_PHONE_CONFLICT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_PHONE_CONFLICT,
                    getString(R.string.error_pstn_conflict),
                    getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_GENERAL.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERAL,
                    getString(R.string.error_message_general),
                    getString(R.string.error_title),
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_ALREADY_EXISTS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_ALREADY_EXISTS,
                    getString(R.string.phone_already_exist),
                    getString(R.string.error_title),
                    getString(R.string.btn_ok));
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment customDialogFragment,
                                           final int id) {
        // The progress dialog is dismissed first for any id, so pressing a button on an error
        // dialog never leaves the spinner behind it.
        dismissDialog(TAG_DIALOG_PROGRESS);
        switch (id) {
            case ID_DIALOG_ERROR_PHONE_CONFLICT: {
                // A phone conflict ends the screen after closing the dialog; the other two errors
                // only close the dialog so the user can edit the number.
                dismissDialog(TAG_DIALOG_ERROR_PHONE_CONFLICT);
                getActivity().finish();
                break;
            }
            case ID_DIALOG_ERROR_GENERAL: {
                dismissDialog(TAG_DIALOG_ERROR_GENERAL);
                break;
            }
            case ID_DIALOG_ERROR_ALREADY_EXISTS: {
                dismissDialog(TAG_DIALOG_ERROR_ALREADY_EXISTS);
                break;
            }
            default:
                super.onPositiveOrNeutralClicked(customDialogFragment, id);
                break;
        }
    }

    /**
     * Handles all of the responses to the VerificationService.
     */
    private VerificationResponseHandler baseResponseHandler = new VerificationResponseHandler() {

        @Override
        protected void onSuccessfulVerificationSent(String pin) {
            // On success the code from the service is handed to the code entry screen as an extra,
            // and this screen is finished so back does not return to it.
            final HashMap<String, String> settings = new HashMap<>();
            settings.put("screenname", "PhoneVerificationFragment");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addPhoneMatchableSuccess", settings);
            Toast.makeText(getActivity(), getString(R.string.verification_code_sent), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getActivity(), CheckPhoneVerificationActivity.class);
            i.putExtra("com.gartabex.android.AUTHENTICATION", pin);
            getActivity().startActivity(i);
            getActivity().finish();
        }

        @Override
        protected void onStart() {
            // onStart and onFinish bracket each request, so the progress dialog covers the whole
            // round trip.
            showDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFinish() {
            dismissDialog(TAG_DIALOG_PROGRESS);
        }

        @Override
        protected void onFailure(VerificationService.VerificationErrorRequest errorRequest) {
            dismissDialog(TAG_DIALOG_PROGRESS);

            final HashMap<String, String> settings = new HashMap<>();
            settings.put("screenname", "PhoneVerificationFragment");
            // DATA_ALREADY_PRESENT shows its dialog without logging; CONFLICT logs with note
            // "409"; every other error logs with note "500" and shows the general dialog.
            switch (errorRequest) {
                case DATA_ALREADY_PRESENT:
                    showDialog(TAG_DIALOG_ERROR_ALREADY_EXISTS);
                    break;
                case CONFLICT:
                    settings.put("note", "409");
                    showDialog(TAG_DIALOG_ERROR_PHONE_CONFLICT);
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addPhoneMatchableFail", settings);
                    break;
                default:
                    settings.put("note", "500");
                    showDialog(TAG_DIALOG_ERROR_GENERAL);
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("addPhoneMatchableFail", settings);
                    break;
            }
        }
    };

}
