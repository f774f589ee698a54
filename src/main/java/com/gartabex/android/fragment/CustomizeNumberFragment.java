/*
 * Lets a logged-in user pick a state or province, then an area within it, and requests a new phone
 * number for the locale id that area maps to. onCreateView shows a loading dialog and asks the
 * number service for locales. The listener callbacks then fill stateHashmap (state name to locale
 * keys) and areaCodeHashmap (locale key to area name) and close that dialog. The two list pickers
 * set selectedState, selectedArea and selectedLocaleId in that order, first enabling the area
 * picker and then the get-number button. The service's success, failure, captcha and finish
 * callbacks open the result dialogs, and the click handlers of those dialogs finish the host
 * activity. The fragment registers as a listener in onCreate and unregisters in onDestroy.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.interfaces.GartabexCustomRecaptchaDialogInterface;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.configuration.TptnServiceListener;
import com.gartabex.data.Balance;
import com.gartabex.data.Tptn;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI fragment for user to customize phone number.
 */
public class CustomizeNumberFragment extends BaseFragment implements View.OnClickListener, TptnServiceListener, GartabexCustomRecaptchaDialogInterface {

    /**
     * Screen name sent with most analytics events from this fragment; the success-dialog events
     * use their own screen name instead.
     */
    private static String ANALYTICS_SCREENNAME = "CustomizeNumber";
    public static String TAG = CustomizeNumberFragment.class.getName();
    /**
     * Each dialog has a tag and an id. The tag is passed to showDialog and dismissDialog and
     * matched in onCreateDialog. The id is handed to the dialog and comes back in the click
     * callbacks, which switch on it.
     */
    private static final String TAG_DIALOG_CONFIRM_NUMBER_CHANGE = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_CONFIRM_NUMBER_CHANGE";
    private static final int ID_DIALOG_CONFIRM_NUMBER_CHANGE = 1;

    private static final String TAG_DIALOG_AUTHENTICATION_PROGRESS = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_AUTHENTICATION_PROGRESS";
    private static final int ID_DIALOG_AUTHENTICATION_PROGRESS = 2;

    private static final String TAG_DIALOG_ERROR_GENERIC = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_ERROR_GENERIC";
    private static final int ID_DIALOG_ERROR_GENERIC = 3;

    /**
     * Picker type codes. showDialog(Collection, ...) takes one, and its item and OK listeners
     * capture it to decide which selection field they update.
     */
    private static final int STATE_PICKER = 1;
    private static final int AREA_PICKER = STATE_PICKER + 1;

    /**
     * Current picker selections. selectedLocaleId is set only after an area is confirmed and found
     * in areaCodeHashmap. resetUI, the state picker's OK and onDestroy clear them.
     */
    private String selectedState = null;
    private String selectedArea = null;
    private String selectedLocaleId = null;

    /**
     * Stays "US" until fetchLocales reads the logged-in user's country. bindUiElements, resetUI
     * and the state picker compare it with "CA" and "US" to choose the state or province wording.
     */
    private String mCountry = "US";
    /**
     * Number text received in onGetNewTptnByLocaleSuccess and shown by the success dialog.
     */
    private String obtainedNumberString = null;

    private static final String TAG_DIALOG_PHONE_NUMBER_UNAVAILABILITY = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_PHONE_NUMBER_UNAVAILABILITY";
    private static final int ID_DIALOG_PHONE_NUMBER_UNAVAILABILITY = 5;

    private static final String TAG_DIALOG_CHANGE_TN_SUCCESS = CustomizeNumberFragment.class
            .getPackage() + "TAG_DIALOG_CHANGE_TN_SUCCESS";
    private static final int ID_DIALOG_CHANGE_TN_SUCCESS = 4;

    private static final String TAG_DIALOG_FETCHING_PROGRESS = CustomizeNumberFragment.class
            .getPackage() + "TAG_DIALOG_FETCHING_PROGRESS";
    private static final int ID_DIALOG_FETCHING_PROGRESS = 6;

    protected static final String TAG_DIALOG_RECAPTCHA = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_RECAPTCHA";
    protected static final int ID_DIALOG_RECAPTCHA = 7;

    protected static final String TAG_DIALOG_ERROR_403 = CustomizeNumberFragment.class.getPackage() + "TAG_DIALOG_ERROR_403";
    protected static final int ID_DIALOG_ERROR_403 = 8;

    /**
     * State display name mapped to that state's locale keys. Both maps are empty until
     * onFetchAvailableLocaleSuccess replaces them with the service's maps.
     */
    private HashMap<String, List<String>> stateHashmap;
    /**
     * Locale key mapped to area display name, used forward to list areas and in reverse to find
     * the locale id.
     */
    private HashMap<String, String> areaCodeHashmap;

    private FontableTextView spinnerState;
    private FontableTextView spinnerArea;
    private Button buttonGetNumber;
    private FontableButton skipPhoneNumberSelection;
    private TextView phoneNumberExplanation;
    private View customizeNumberView;
    private FontableTextView pageHeader;
    /**
     * NUM_NPTN_CHANGED balance captured just before each number request. The success dialog gets
     * true only when this is 0.0.
     */
    private double balanceBeforeChange = 0.0;

    private ActionBar actionBar;
    private TextView actionBarTextView;

    /**
     * Stores the post-registration flag under the key that checkPostReg reads back.
     */
    public static CustomizeNumberFragment newInstance(boolean isPostReg) {
        CustomizeNumberFragment fragment = new CustomizeNumberFragment();

        Bundle args = new Bundle();
        args.putBoolean("com.android.gartabex.POST_REG", isPostReg);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before any request is made so the service callbacks reach this fragment.
        // Without a logged-in user, the screen shows an error toast and closes the host activity.
        gartaBexAPI.getTptnService().registerTptnServiceListener(this);
        if (!gartaBexAPI.getUserService().isLoggedIn() && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error_new_assigned_tptn, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setActionBar casts the host to AppCompatActivity and BaseActivity, so the host must be
        // both.
        setActionBar();

        customizeNumberView = inflater.inflate(R.layout.fragment_customize_number, container, false);
        // Fresh empty maps, so the state picker lists nothing until the locale fetch callback
        // supplies data.
        stateHashmap = new HashMap<String, List<String>>();
        areaCodeHashmap = new HashMap<String, String>();

        // The loading dialog stays up until onFetchAvailableLocaleFinish dismisses it.
        showDialog(TAG_DIALOG_FETCHING_PROGRESS);
        fetchLocales();
        // Runs after fetchLocales because fetchLocales sets mCountry synchronously, and
        // bindUiElements needs the user's country to choose the Canadian texts.
        bindUiElements(customizeNumberView);
        checkPostReg();
        return customizeNumberView;
    }

    /**
     * Shows the skip button and its explanation only when the argument is present and true; a
     * missing bundle or missing key hides both, as false does.
     */
    private void checkPostReg() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("com.android.gartabex.POST_REG")) {
                boolean isPostReg = bundle.getBoolean("com.android.gartabex.POST_REG", false);

                if (isPostReg) {
                    skipPhoneNumberSelection.setVisibility(View.VISIBLE);
                    phoneNumberExplanation.setVisibility(View.VISIBLE);
                } else {
                    skipPhoneNumberSelection.setVisibility(View.GONE);
                    phoneNumberExplanation.setVisibility(View.GONE);
                }
            } else {
                skipPhoneNumberSelection.setVisibility(View.GONE);
                phoneNumberExplanation.setVisibility(View.GONE);
            }
        } else {
            skipPhoneNumberSelection.setVisibility(View.GONE);
            phoneNumberExplanation.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the available locales for the logged in user's country.
     */
    private void fetchLocales() {
        // With no logged-in user, no fetch is made and mCountry keeps "US" while the activity
        // finishes.
        if (gartaBexAPI.getUserService().getLoggedInUser() != null) {
            mCountry = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
            gartaBexAPI.getTptnService().fetchLocales(mCountry);
        } else {
            Toast.makeText(getActivity(), R.string.error_new_assigned_tptn, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

    }

    private void bindUiElements(View view) {
        spinnerState = (FontableTextView) view.findViewById(R.id.spinner_state);
        spinnerArea = (FontableTextView) view.findViewById(R.id.spinner_area);
        buttonGetNumber = (Button) view.findViewById(R.id.btn_get_number);
        pageHeader = (FontableTextView) view.findViewById(R.id.page_header);
        skipPhoneNumberSelection = (FontableButton) view.findViewById(R.id.skip_phone_number_fontableButton);
        phoneNumberExplanation = (TextView) view.findViewById(R.id.phone_number_explanation_textView);

        // Only "CA" changes the layout's default texts; every other country keeps them.
        if (mCountry.equalsIgnoreCase("CA")) {
            spinnerState.setText(R.string.select_province);
            pageHeader.setText(R.string.header_customize_number_CA);
        }
        spinnerState.setOnClickListener(this);
        spinnerArea.setOnClickListener(this);
        buttonGetNumber.setOnClickListener(this);
        skipPhoneNumberSelection.setOnClickListener(this);
    }

    private void setActionBar() {
        // Hides this fragment's options menu and replaces the action bar title with a single-line
        // custom view, placed vertically centred and to the left.
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity)
                .setHomeButtonVisibility(true, true);
        actionBar = activity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View customActionbarTitle = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        ActionBar.LayoutParams lp =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionBar.setCustomView(customActionbarTitle, lp);

        actionBarTextView = (TextView) customActionbarTitle.findViewById(R.id.actionbar_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        actionBarTextView.setText(getText(R.string.customize_number_title));
        // Tapping the title goes up to the host activity's declared parent activity through
        // NavUtils.
        actionBarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }

    /**
     * One listener serves the get-number button, both pickers and the skip button, dispatched by
     * view id.
     */
    @Override
    public void onClick(View v) {
        HashMap<String, String> analyticsAttributes = new HashMap<String, String>();
        switch (v.getId()) {
        case R.id.btn_get_number:
            // If the current persona already has a number, the user must first confirm the change;
            // otherwise the number is requested at once with no captcha token. This direct path
            // does not make the push-token check that the confirmation path makes.
            Tptn selectedTptnFromPersona = getTptnFromPersona();
            if (selectedTptnFromPersona == null) {
                showDialog(TAG_DIALOG_AUTHENTICATION_PROGRESS);
                if (gartaBexAPI.getUserService().isLoggedIn()) {
                    // Snapshot taken before the request, so the success dialog reflects the
                    // balance as it was before this change.
                    balanceBeforeChange = gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED);
                }
                gartaBexAPI.getTptnService().getNewTPTNByLocaleId(selectedLocaleId, null);
            } else {
                showDialog(TAG_DIALOG_CONFIRM_NUMBER_CHANGE);
            }
            // Logged in both branches, whether the number was requested directly or a confirmation
            // was shown.
            analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
            analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
            analyticsAttributes.put("localeid", selectedLocaleId);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("getTnTapped", analyticsAttributes);
            break;

        case R.id.spinner_state:
            showDialog(stateHashmap.keySet(), STATE_PICKER, mCountry);
            break;

        case R.id.spinner_area:
            // Builds the area list. The state's locale keys are mapped to display names, keys
            // without a name are dropped, and the result is sorted case-insensitively. For
            // example, keys [k1, k2] where only k1 maps to "Austin" give ["Austin"].
            List<String> areaKeys = stateHashmap.get(selectedState);
            ArrayList<String> areaKeysList = new ArrayList<String>();

            // Map the locale keys of the selected state to their display names
            for (String key : areaKeys) {
                if (areaCodeHashmap.containsKey(key)) {
                    areaKeysList.add(areaCodeHashmap.get(key));
                }
            }

            // Sorting the list
            Collections.sort(areaKeysList, String.CASE_INSENSITIVE_ORDER);

            // If no key of the state has a display name, the screen logs an event and shows the
            // unavailability dialog, whose OK resets the selections.
            if (!areaKeysList.isEmpty()) {
                showDialog(areaKeysList, AREA_PICKER, mCountry);
            } else {
                analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
                analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
                analyticsAttributes.put("division", selectedState);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("unavailableDivisionSelected", analyticsAttributes);
                showDialog(TAG_DIALOG_PHONE_NUMBER_UNAVAILABILITY);
            }
            break;

        case R.id.skip_phone_number_fontableButton:
            analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("getTnSkipped", analyticsAttributes);
            // Skipping reports RESULT_CANCELED to the caller before closing.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            break;

        default:
            break;
        }
    }

    /**
     * Returns the first number of the current persona that is non-null and has a non-empty phone
     * number, or null if there is none. It requires a logged-in user with a current persona.
     */
    private Tptn getTptnFromPersona() {
        Tptn savedTptn = null;
        for(Tptn tptn : gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns()) {
            if(tptn != null && !TextUtils.isEmpty(tptn.getPhoneNumber())) {
                savedTptn = tptn;
                break;
            }
        }
        return savedTptn;
    }

    /**
     * Builds the dialog for a tag; any tag not handled here goes to the base class.
     */
    @Override
    protected DialogFragment onCreateDialog(String fragmentTag) {

        if (TAG_DIALOG_CONFIRM_NUMBER_CHANGE.equals(fragmentTag)) {
            String bodyMessage;
            // The confirmation text depends on whether the local database holds a group
            // conversation.
            if (gartaBexAPI.getDatabaseWrapper().isGroupConversationPresent()) {
                bodyMessage = getString(R.string.confirm_number_change_dialog_body_text_group);
            } else {
                bodyMessage = getString(R.string.confirm_number_change_dialog_body_text_normal);
            }
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_CONFIRM_NUMBER_CHANGE, bodyMessage, getString(R.string.confirm_number_change_dialog_title_text), getString(android.R.string.cancel), getString(R.string.btn_ok));
        } else if (TAG_DIALOG_AUTHENTICATION_PROGRESS.equals(fragmentTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_AUTHENTICATION_PROGRESS, getString(R.string.activating_sim_card), false, true);
        } else if (TAG_DIALOG_FETCHING_PROGRESS.equals(fragmentTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_FETCHING_PROGRESS, getString(R.string.loading_text), false, true);
        } else if (TAG_DIALOG_ERROR_GENERIC.equals(fragmentTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_GENERIC, getString(R.string.error_message_generic), getString(R.string.dialog_close_video_title), getString(R.string.btn_ok));
        } else if (TAG_DIALOG_CHANGE_TN_SUCCESS.equals(fragmentTag)) {
            Logger.debug(TAG, "changenptnBalance " + balanceBeforeChange);
            // The flag is true only for a zero snapshot: a balance of 0.0 gives true, 2.0 gives
            // false.
            return GartaBexNptnCustomDialogFragment.newInstance(ID_DIALOG_CHANGE_TN_SUCCESS, obtainedNumberString, balanceBeforeChange == 0.0 ? true : false);
        } else if (TAG_DIALOG_PHONE_NUMBER_UNAVAILABILITY.equals(fragmentTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PHONE_NUMBER_UNAVAILABILITY, getString(R.string.phone_number_unavailable_dialog_message), getString(R.string.phone_number_unavailable_dialog_title), getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_RECAPTCHA.equals(fragmentTag)) {
            return RecaptchaFragmentDialog.newInstance();
        } else if (TAG_DIALOG_ERROR_403.equals(fragmentTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_403, getString(R.string.error_tptn_403),  getString(R.string.dialog_close_video_title),  getString(R.string.btn_ok), getString(R.string.calling_error_support_button));
        }
        return super.onCreateDialog(fragmentTag);
    }

    /**
     * Positive or neutral buttons of the custom dialogs, dispatched by dialog id; unknown ids go
     * to the base class.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        HashMap<String, String> analyticsAttributes = new HashMap<String, String>();
        switch (dialogId) {
        case ID_DIALOG_CONFIRM_NUMBER_CHANGE:
            dismissDialog(TAG_DIALOG_CONFIRM_NUMBER_CHANGE);
            analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
            analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
            analyticsAttributes.put("localeid", selectedLocaleId);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("getTnPromptConfirmTapped", analyticsAttributes);
            Logger.debug(TAG, "onPositiveOrNeutralClicked selectedLocaleId: " + selectedLocaleId);

            // The progress dialog opens first. A request is sent directly only when a push token
            // exists and is not forced empty; otherwise the captcha dialog is shown and its token
            // returns through the three-argument overload.
            showDialog(TAG_DIALOG_AUTHENTICATION_PROGRESS);
            if (!TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken()) &&
                    !gartaBexAPI.getStorage().isForceEmptyPushToken()) {
                if (gartaBexAPI.getUserService().isLoggedIn()) {
                    balanceBeforeChange = gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED);
                }
                gartaBexAPI.getTptnService().getNewTPTNByLocaleId(selectedLocaleId, null);
            } else {
                showDialog(TAG_DIALOG_RECAPTCHA);
            }
            break;
        case ID_DIALOG_ERROR_GENERIC:
            dismissDialog(TAG_DIALOG_ERROR_GENERIC);
            break;
        case ID_DIALOG_CHANGE_TN_SUCCESS:
            analyticsAttributes.put("screenname", "tnSuccessPrompt");
            analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
            analyticsAttributes.put("localeid", selectedLocaleId);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("sendMessage", analyticsAttributes);
            // Reports RESULT_OK and finishes, then opens the home screen with the extras below.
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing home instance in the
            // task.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

            // Open the home screen on the messages section with the conversation chooser shown
            Intent i = new Intent(getActivity(), HomeActivity.class);
            i.putExtra("com.android.gartabex.NAVIGATE", 1);
            i.putExtra("com.android.gartabex.NEXPLUS_SHOW_CONVERSATION_CHOOSER", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            break;
        case ID_DIALOG_PHONE_NUMBER_UNAVAILABILITY:
            // Clears the selections so the user can pick another state.
            resetUI();
            break;
        case ID_DIALOG_ERROR_403:
            // Opens a mail chooser addressed to support, then closes the host activity.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@help.example", null));
            startActivity(Intent.createChooser(intent, getString(R.string.calling_error_support_button)));
            getActivity().finish();
            break;
        default:
            super.onPositiveOrNeutralClicked(dialog, dialogId);
            break;
        }
    }

    /**
     * Cancelling the confirmation resets the selections. Declining on the success dialog still
     * reports RESULT_OK but does not open the home screen. The 403 dialog is only dismissed.
     */
    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        Logger.debug(TAG, "onNegativeClicked, dialog id: " + dialogId);
        switch (dialogId) {
        case ID_DIALOG_CONFIRM_NUMBER_CHANGE:
            dismissDialog(TAG_DIALOG_CONFIRM_NUMBER_CHANGE);
            resetUI();
            break;
        case ID_DIALOG_CHANGE_TN_SUCCESS:
            HashMap<String, String> analyticsAttributes = new HashMap<String, String>();
            analyticsAttributes.put("screenname", "tnSuccessPrompt");
            analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
            analyticsAttributes.put("localeid", selectedLocaleId);
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("noMessage", analyticsAttributes);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            break;
        case ID_DIALOG_ERROR_403:
            dismissDialog(TAG_DIALOG_ERROR_403);
            break;
        default:
            super.onNegativeClicked(dialog, dialogId);
            break;
        }
    }

    /**
     * Replaces both maps outright, discarding the empty ones created in onCreateView.
     */
    @Override
    public void onFetchAvailableLocaleSuccess(HashMap<String, List<String>> hashmap, HashMap<String, String> areaCodeHashmap) {
        stateHashmap = hashmap;
        this.areaCodeHashmap = areaCodeHashmap;
    }

    @Override
    public void onFetchAvailableLocaleFailure(Object object) {
        Logger.debug(TAG, "onFetchAvailableLocaleFailure object: " + object);
        showDialog(TAG_DIALOG_ERROR_GENERIC);
        if (null != object) {
            if (object instanceof Integer) {
                int errorCode = (Integer) object;
            }
            if (object instanceof String) {
                String strReason = (String) object;
                Logger.debug(TAG, "onFetchAvailableLocaleFailure: " + strReason);
            }
        }
    }

    @Override
    public void onFetchAvailableLocaleFinish() {
        dismissDialog(TAG_DIALOG_FETCHING_PROGRESS);
    }

    @Override
    public void onGetNewTptnByLocaleSuccess(String tptn) {
        Logger.debug(TAG, "onGetNewTptnByLocaleSuccess tptn: " + tptn);
        obtainedNumberString = tptn;
        gartaBexAPI.getUserService().fetchUser(null);
        showDialog(TAG_DIALOG_CHANGE_TN_SUCCESS);
        HashMap<String, String> analyticsAttributes = new HashMap<String, String>();
        analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
        analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("getTnSuccess", analyticsAttributes);
    }

    @Override
    public void onGetNewTptnByLocaleFailure(Object object) {
        Logger.debug(TAG, "onGetNewTptnByLocaleFailure object: " + object);
        resetUI();
        HashMap<String, String> analyticsAttributes = new HashMap<String, String>();
        analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
        analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
        if (null != object) {
            if (object instanceof Integer) {
                int errorCode = (Integer) object;
                analyticsAttributes.put("errorcode", Integer.toString(errorCode));
                switch (errorCode) {
                    case 403: // Forbidden
                        showDialog(TAG_DIALOG_ERROR_403);
                        HashMap<String, String> analyticsAttributes2 = new HashMap<String, String>();
                        analyticsAttributes2.put("screenname", "tnGrantFailed");
                        analyticsAttributes2.put("errorcode", String.valueOf(errorCode));
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", analyticsAttributes2);
                        break;
                    case 500:
                        Logger.debug(TAG, "onGetNewTptnByLocaleFailure 500 errorCode.");
                        showDialog(TAG_DIALOG_ERROR_GENERIC);
                        break;
                    default:
                        Logger.debug(TAG, "onGetNewTptnByLocaleFailure, errorCode: " + errorCode);
                        showDialog(TAG_DIALOG_ERROR_GENERIC);
                        break;
                }
            }
            if (object instanceof String) {
                String strReason = (String) object;
                Logger.debug(TAG, "onGetNewTptnByLocaleFailure reason: " + strReason);
            }
        }
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("getTnFailure", analyticsAttributes);
    }

    @Override
    public void onGetNewTptnByLocaleIdFinish() {
        dismissDialog(TAG_DIALOG_AUTHENTICATION_PROGRESS);
        dismissProgressDialog();
    }

    @Override
    public void onRecaptchaValidationRequired(String message) {
        if (getUserVisibleHint()) {
            dismissDialog(TAG_DIALOG_AUTHENTICATION_PROGRESS);
            showDialog(TAG_DIALOG_RECAPTCHA);
        }
    }

    /**
     * This screen does not react to this listener event.
     */
    @Override
    public void onTptnAllocationFailed(String traceId, int error) {

    }

    /**
     * This screen does not react to this listener event.
     */
    @Override
    public void onTptnAllocationSucceeded(String obtainedNumberString, String localeId) {

    }

    /**
     * Returns to the starting state: no selections, the state picker enabled, and the area picker
     * and button disabled. The user must again pick a state and then an area. The state label is
     * reset only for "US" and "CA".
     */
    private void resetUI() {
        selectedState = null;
        selectedArea = null;
        selectedLocaleId = null;
        if (mCountry.equalsIgnoreCase("US")) {
            spinnerState.setText(R.string.select_state);
        } else if (mCountry.equalsIgnoreCase("CA")) {
            spinnerState.setText(R.string.select_province);
        }
        spinnerState.setEnabled(true);

        spinnerArea.setEnabled(false);
        spinnerArea.setText(R.string.select_area);
        buttonGetNumber.setEnabled(false);
    }

    /**
     * Builds a single-choice list dialog from the collection. The mCountry parameter shadows the
     * field, and callers pass the field's value.
     */
    private void showDialog(Collection collection, final int showType, String mCountry) {

        String stateTxt = getString(R.string.select_state);
        String provinceTxt = getString(R.string.select_province);
        String areaTxt = getString(R.string.select_area);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_layout, null);
        builder.setView(view);
        final ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.list_picker);
        ListView listView = (ListView) view.findViewById(R.id.item_listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.addAll(collection);

        switch (showType) {
        case STATE_PICKER:
            if (mCountry.equalsIgnoreCase("CA")) {
                builder.setTitle(provinceTxt);
            } else {
                builder.setTitle(stateTxt);
            }
            break;

        case AREA_PICKER:
            builder.setTitle(areaTxt);
            break;

        default:
            break;
        }

        // Tapping an item only records the pending choice; the views change only when OK is
        // pressed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                switch (showType) {
                case STATE_PICKER:
                    selectedState = (String) arrayAdapter.getItem(position);
                    break;

                case AREA_PICKER:
                    selectedArea = (String) arrayAdapter.getItem(position);
                    break;

                default:
                    break;
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OK applies the recorded choice and does nothing if no item has been tapped.
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> analyticsAttributes;
                switch (showType) {
                case STATE_PICKER:
                    // A new state invalidates any earlier area and locale. The area text is reset,
                    // the button is disabled, and the area picker is enabled and recoloured.
                    if (null != selectedState) {
                        spinnerState.setText(selectedState);
                        selectedArea = null;
                        selectedLocaleId = null;
                        spinnerArea.setText(R.string.select_area);
                        buttonGetNumber.setEnabled(false);
                        spinnerArea.setEnabled(true);
                        int[] attrs = new int[] { R.attr.inboxTitleUnread };
                        // Reads the theme's inboxTitleUnread colour, falling back to
                        // next_plus_text_color; the TypedArray is recycled once the colour is
                        // read.
                        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
                        int color = ta.getColor(0, getResources().getColor(R.color.next_plus_text_color));
                        spinnerArea.setTextColor(color);
                        ta.recycle();
                        analyticsAttributes = new HashMap<String, String>();
                        analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
                        analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
                        analyticsAttributes.put("division", selectedState);
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("divisionSelected", analyticsAttributes);
                        dialog.dismiss();
                    }
                    break;

                case AREA_PICKER:
                    if (null != selectedArea) {
                        spinnerArea.setText(selectedArea);
                        // Finds the locale id by reverse lookup of the area name. If two keys
                        // share a name, the one HashMap iterates first wins. A null result shows
                        // the generic error and leaves the button disabled.
                        selectedLocaleId = getKeyByValue(areaCodeHashmap, selectedArea);
                        if (null != selectedLocaleId) {
                            buttonGetNumber.setEnabled(true);
                            analyticsAttributes = new HashMap<String, String>();
                            analyticsAttributes.put("screenname", ANALYTICS_SCREENNAME);
                            analyticsAttributes.put("numtnchanges", Double.toString(getNumTptnChangeBalanceForAnalytics()));
                            analyticsAttributes.put("subdivision", selectedArea);
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("subDivisionSelected", analyticsAttributes);
                            dialog.dismiss();
                        } else {
                            showDialog(TAG_DIALOG_ERROR_GENERIC);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Linear scan of the map that returns the key of the first entry whose value has the same
     * characters as value, or null if none does. value must not be null.
     */
    private String getKeyByValue(HashMap<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.contentEquals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The current NUM_NPTN_CHANGED balance for analytics, or 0.0 when no user is logged in.
     */
    private double getNumTptnChangeBalanceForAnalytics() {
        double numTPTNChangeBalance = 0.0;
        if (gartaBexAPI.getUserService().isLoggedIn()) {
            numTPTNChangeBalance = gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED);
        }
        return numTPTNChangeBalance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops service callbacks from reaching the destroyed fragment; the
        // selection fields are then cleared.
        gartaBexAPI.getTptnService().unregisterTptnServiceListener(this);
        selectedState = null;
        selectedArea = null;
        selectedLocaleId = null;
        obtainedNumberString = null;
    }

    /**
     * Captcha path: the dialog returns a token. The screen shows a progress dialog only when
     * attached to an activity, snapshots the balance, and requests the number with the token.
     * onGetNewTptnByLocaleIdFinish later closes the progress dialog.
     */
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String captchaToken) {
        if (getActivity() != null) {
            showProgressDialog(getResources().getString(R.string.loading_tptn_validation));
        }
        if (gartaBexAPI.getUserService().isLoggedIn()) {
            balanceBeforeChange = gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED);
        }
        gartaBexAPI.getTptnService().getNewTPTNByLocaleId(selectedLocaleId, captchaToken);
    }
}
