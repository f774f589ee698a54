/*
 * Lets the user enter a SIM activation code and submits it to the code-redemption service, turning
 * each outcome into a dialog and an analytics event. A code passed to newInstance prefills the
 * field, and afterTextChanged enables the activate button only for entries longer than five
 * characters. onClick sends the whitespace-stripped code and the cleaned SIM serial number only
 * when a network is up and it is not mobile; otherwise it shows the not-on-wifi dialog. The
 * handler field is registered in onResume and removed in onPause, so redemption callbacks reach
 * this screen only while it is resumed. On success the handler finishes the activity with
 * RESULT_OK; on failure it maps the integer code to a dialog tag that onCreateDialog builds.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.GartabexGoResendCodeActivity;
import com.gartabex.android.handler.CodeRedemptionHandler;
import com.gartabex.android.push.RegisterForPushService;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.util.Logger;

import java.util.HashMap;

/**
 * Acts as its own click listener for the activate button and the resend link, and as the text
 * watcher for the code field, so the button state is recomputed after every edit.
 */
public class GartabexGoSimActivateFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    /**
     * Prefix of every dialog tag below and the tag for all log output from this screen.
     */
    public static String TAG = "com.gartabex.android.fragment.GartabexGoSimActivateFragment";

    // constants
    private static final int DIALOG_ID_NOT_ON_WIFI = 1000;
    private static final int DIALOG_ID_LOADING = 1000;
    /**
     * The id given to each dialog is what the click callbacks receive, so the id, not the tag,
     * decides which button handling runs.
     */
    private static final int DIALOG_ID_INVALID_CODE_TYPE = 1001;
    private static final int DIALOG_ID_EXPIRED_CODE = 1002;
    private static final int DIALOG_ID_NON_EXISTENT_CODE = 1003;
    private static final int DIALOG_ID_CODE_USED = 1004;
    private static final int DIALOG_ID_ALREADY_ACTIVATED = 1005;
    private static final int DIALOG_ID_TOO_MANY_ATTEMPTS = 1006;
    private static final int DIALOG_ID_400 = 1007;
    private static final int DIALOG_ID_500 = 1008;
    private static final int DIALOG_ID_GENERIC_ERROR = 1009;
    private static final int DIALOG_ID_MISMATCH = 1010;

    //Args
    private static final String KEY_ACTIVATION_CODE = "ACTIVATION_CODE";

    // dialog tags
    private static final String DIALOG_TAG_NOT_ON_WIFI = TAG + ".DIALOG_TAG_NOT_ON_WIFI";
    /**
     * Tags are what showDialog and dismissDialog take; onCreateDialog matches them
     * case-insensitively to pick the dialog to build.
     */
    private static final String DIALOG_TAG_LOADING = TAG + ".DIALOG_TAG_LOADING";
    private static final String DIALOG_TAG_INVALID_CODE_TYPE = TAG + ".DIALOG_TAG_INVALID_CODE_TYPE";
    private static final String DIALOG_TAG_EXPIRED_CODE = TAG + ".DIALOG_TAG_EXPIRED_CODE";
    private static final String DIALOG_TAG_NON_EXISTENT_CODE = TAG + ".DIALOG_TAG_NON_EXISTENT_CODE";
    private static final String DIALOG_TAG_CODE_USED = TAG + ".DIALOG_TAG_CODE_USED";
    private static final String DIALOG_TAG_ALREADY_ACTIVATED = TAG + ".DIALOG_TAG_ALREADY_ACTIVATED";
    private static final String DIALOG_TAG_TOO_MANY_ATTEMPTS = TAG + ".DIALOG_TAG_TOO_MANY_ATTEMPTS";
    private static final String DIALOG_TAG_400 = TAG + ".DIALOG_TAG_400";
    private static final String DIALOG_TAG_500 = TAG + ".DIALOG_TAG_500";
    private static final String DIALOG_TAG_GENERIC_ERROR = TAG + ".DIALOG_TAG_GENERIC_ERROR";
    private static final String DIALOG_TAG_MISMATCH = TAG + ".DIALOG_TAG_MISMATCH";


    // strings
    private static final String SUPPORT_EMAIL = "support@app.example";

    // view variables
    private View gartabexGoActivateSimView;
    private Button buttonActivate;
    private EditText editTextActivationCode;
    /**
     * Code taken from the fragment arguments; it is read only to prefill the field, and later
     * submissions read the field itself.
     */
    private String NPLinkactivationCode;

    // actionbar
    private ActionBar actionBar;
    /**
     * Title view inside the custom action bar layout; tapping it navigates up.
     */
    private TextView actionBarTextView;


    /**
     * Stores the code in the arguments bundle so it is still there when the fragment is recreated;
     * a null or empty code leaves the field blank in onCreateView.
     */
    public static GartabexGoSimActivateFragment newInstance(final String activationCode) {
        final GartabexGoSimActivateFragment fragment = new GartabexGoSimActivateFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_ACTIVATION_CODE, activationCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casts the host to AppCompatActivity and to BaseActivity, so this fragment can only live
        // in an activity that is both, or the cast throws.
        setActionBar();

        gartabexGoActivateSimView = inflater.inflate(R.layout.fragment_nextplusgo_activate_sim, container, false);

        // Arguments are null when the fragment was built without newInstance, so the field then
        // starts empty.
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVATION_CODE)) {
            NPLinkactivationCode = getArguments().getString(KEY_ACTIVATION_CODE);
        }

        // Binding registers the text watcher before the prefill below, so setting the prefilled
        // code runs afterTextChanged and enables the button if the code is longer than five
        // characters.
        bindUiElements(gartabexGoActivateSimView);

        if (!TextUtils.isEmpty(NPLinkactivationCode)) {
            editTextActivationCode.setText(NPLinkactivationCode);
        }

        return gartabexGoActivateSimView;
    }


    private void bindUiElements(View view) {
        buttonActivate = (Button) view.findViewById(R.id.btn_activate);
        editTextActivationCode = (EditText) view.findViewById(R.id.edittext_activation_code);

        buttonActivate.setOnClickListener(this);
        editTextActivationCode.addTextChangedListener(this);
        view.findViewById(R.id.textview_resend_code).setOnClickListener(this);
    }

    private void setActionBar() {
        // This screen adds no menu items; the action bar carries only the home button and the
        // custom title.
        setHasOptionsMenu(false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        //show home button
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);

        actionBar = activity.getSupportActionBar();

        // Inflated with no parent, so its sizing comes only from the layout params built next.
        View customView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Wrap-content sizing with vertical centering and left gravity keeps the title beside the
        // home button.
        actionBar.setCustomView(customView, params);
        actionBarTextView = (TextView) customView.findViewById(R.id.actionbar_title);

        // The built-in title is hidden so that only the custom title view shows.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0f);

        actionBarTextView.setText(getText(R.string.npgo_actionbar_activate));

        actionBarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Goes to the parent activity declared for the host, the same target as the home
                // button.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connected over mobile data shows the wifi prompt; with no connection at all the else
        // branch still runs and may start push registration.
        if (getNetworkState() && isMobileNetwork()) {
            showDialog(DIALOG_TAG_NOT_ON_WIFI);
        } else {
            // Push registration starts when no FCM token is stored or the stored app version
            // equals Integer.MIN_VALUE.
            if (TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken())
                    || gartaBexAPI.getStorage().getAppVersion() == Integer.MIN_VALUE) {
                getActivity().startService(new Intent(getActivity(), RegisterForPushService.class));
            }
        }
        // Registered on every resume whether or not the wifi dialog is up, and paired with the
        // removal in onPause so the same handler is never left attached to a paused screen.
        gartaBexAPI.getCodeRedemptionService().registerCodeRedemptionListener(codeRedemptionHandler);

    }

    @Override
    public void onPause() {
        super.onPause();
        gartaBexAPI.getCodeRedemptionService().unRegisterCodeRedemptionListener(codeRedemptionHandler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_activate) {
            // The check is repeated here because the network may change after onResume; a code is
            // sent only over a connected, non-mobile network.
            if (getNetworkState() && !isMobileNetwork()) {
                // All whitespace is removed before sending, so an entry of "AB 12 34" is submitted
                // as "AB1234".
                String code = editTextActivationCode.getText().toString().replaceAll("\\s+", "");
                // Stays empty when no telephony service is available or reading the serial throws,
                // and the code is still submitted with the empty serial.
                String simSerialNo = "";

                // getSimSerialNumber can throw a SecurityException when phone-state permission is
                // missing; the error is logged and the empty serial kept.
                try {
                    final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (null != telephonyManager) {
                        simSerialNo = TextUtil.cleanSimSeriaNumber(telephonyManager.getSimSerialNumber());
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                // The outcome arrives asynchronously through codeRedemptionHandler, which first
                // shows the loading dialog in onStart.
                gartaBexAPI.getCodeRedemptionService().redeemCode(code, simSerialNo);
            } else {
                // Reached both with no connection and when connected over mobile data.
                showDialog(DIALOG_TAG_NOT_ON_WIFI);
            }
        } else if (v.getId() == R.id.textview_resend_code) {
            // Resending a code is handled by a separate activity; this screen stays on the back
            // stack.
            startActivity(new Intent(getActivity(), GartabexGoResendCodeActivity.class));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts raw characters, spaces included, so "AB 12 " enables the button even though only
        // "AB12" is submitted; five or fewer keeps it disabled.
        if (editTextActivationCode.length() > 5) {
            buttonActivate.setEnabled(true);
        } else {
            buttonActivate.setEnabled(false);
        }
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {

        // Any tag not matched here falls through to the base class at the end.
        if (DIALOG_TAG_NOT_ON_WIFI.equalsIgnoreCase(tag)) {
            // Its negative button opens wifi settings in onNegativeClicked, and its positive
            // button is handled in onPositiveOrNeutralClicked.
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_NOT_ON_WIFI,
                    getString(R.string.npgo_connect_to_wifi_dialog_body),
                    getString(R.string.npgo_connect_to_wifi_dialog_title),
                    getString(R.string.btn_wifi_settings),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_LOADING.equalsIgnoreCase(tag)) {
            // Shown by the handler's onStart and dismissed by its onFinish.
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_LOADING,
                    getString(R.string.activating_sim_card),
                    false,
                    true);
        } else if (DIALOG_TAG_400.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_400,
                    getString(R.string.code_redemption_dialog_400_message),
                    getString(R.string.code_redemption_dialog_400_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_500.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_500,
                    getString(R.string.code_redemption_dialog_500_message),
                    getString(R.string.code_redemption_dialog_500_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_INVALID_CODE_TYPE.equalsIgnoreCase(tag)) {
            // This dialog and the non-existent-code dialog are the only ones with a support
            // button, which onNegativeClicked turns into an email chooser.
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_INVALID_CODE_TYPE,
                    getString(R.string.code_redemption_dialog_invalid_code_message),
                    getString(R.string.code_redemption_dialog_invalid_code_title),
                    getString(R.string.code_redemption_dialog_invalid_code_negative_button_text),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_EXPIRED_CODE.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_EXPIRED_CODE,
                    getString(R.string.code_redemption_dialog_expired_code_message),
                    getString(R.string.code_redemption_dialog_expired_code_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_NON_EXISTENT_CODE.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_NON_EXISTENT_CODE,
                    getString(R.string.code_redemption_dialog_non_existent_code_message),
                    getString(R.string.code_redemption_dialog_non_existent_code_title),
                    getString(R.string.code_redemption_dialog_invalid_code_negative_button_text),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_CODE_USED.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_CODE_USED,
                    getString(R.string.code_redemption_dialog_used_code_message),
                    getString(R.string.code_redemption_dialog_used_code_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_ALREADY_ACTIVATED.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_ALREADY_ACTIVATED,
                    getString(R.string.code_redemption_dialog_already_activated_code_message),
                    getString(R.string.code_redemption_dialog_already_activated_code_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_TOO_MANY_ATTEMPTS.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_TOO_MANY_ATTEMPTS,
                    getString(R.string.code_redemption_dialog_too_many_attempts_code_message),
                    getString(R.string.code_redemption_dialog_too_many_attempts_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_GENERIC_ERROR.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_GENERIC_ERROR,
                    getString(R.string.code_redemption_dialog_generic_error_message),
                    getString(R.string.code_redemption_dialog_generic_error_title),
                    getString(R.string.btn_ok),
                    false);
        } else if (DIALOG_TAG_MISMATCH.equalsIgnoreCase(tag)) {
            // Reuses the invalid-code title with its own mismatch message.
            return GartaBexCustomDialogFragment.newInstance(DIALOG_ID_MISMATCH,
                    getString(R.string.code_redemption_dialog_mismatch_message),
                    getString(R.string.code_redemption_dialog_invalid_code_title),
                    getString(R.string.btn_ok),
                    false);
        } else {
            // Lets the base fragment build any dialog this screen does not define.
            return super.onCreateDialog(tag);
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment gartaBexCustomDialogFragment, int dialogId) {
        // Only the wifi dialog id gets special positive handling; every other id goes to the base
        // class.
        if (dialogId == DIALOG_ID_NOT_ON_WIFI) {
            // The user has since moved to a non-mobile network, so the dialog closes and the push
            // registration that onResume skipped while on mobile is started if still needed.
            if (getNetworkState() && !isMobileNetwork()) {
                dismissDialog(DIALOG_TAG_NOT_ON_WIFI);
                // Push registration is started only while attached, because getActivity can be
                // null here.
                if (getActivity() != null && (TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken())
                        || gartaBexAPI.getStorage().getAppVersion() == Integer.MIN_VALUE)) {
                    getActivity().startService(new Intent(getActivity(), RegisterForPushService.class));
                }
            } else {
                // Still on mobile: with nothing entered the screen closes, while with a code
                // entered the dialog just closes so the user can switch network and tap activate,
                // which rechecks.
                if (editTextActivationCode.getText().length() == 0) {
                    getActivity().finish();
                } else {
                    dismissDialog(DIALOG_TAG_NOT_ON_WIFI);
                }

            }
        } else {
            super.onPositiveOrNeutralClicked(gartaBexCustomDialogFragment, dialogId);
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment gartaBexCustomDialogFragment, int dialogId) {
        if (dialogId == DIALOG_ID_NOT_ON_WIFI) {
            // No return follows, so for the wifi dialog the base class negative handling also runs
            // after settings open.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }

        // Both invalid-code and non-existent-code dialogs route their negative button to a support
        // email; all other ids go to the base class.
        if (dialogId == DIALOG_ID_INVALID_CODE_TYPE || dialogId == DIALOG_ID_NON_EXISTENT_CODE) {
            // Set chooser
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            // The chooser lets the user pick any app that handles mailto links.
            startActivity(Intent.createChooser(intent, getString(R.string.calling_error_support_button)));
        } else {
            super.onNegativeClicked(gartaBexCustomDialogFragment, dialogId);
        }
    }


    /**
     * Created once with the fragment, so the same instance is registered in onResume and removed
     * in onPause.
     */
    private CodeRedemptionHandler codeRedemptionHandler = new CodeRedemptionHandler() {

        @Override
        protected void onStart() {
            Logger.debug(TAG, "redeem onStart()");
            // The loading dialog stays up until onFinish dismisses it.
            showDialog(DIALOG_TAG_LOADING);
        }

        @Override
        public void onSuccess(int responseCode) {
            // responseCode is only logged; any success leads to the same handling.
            Logger.debug(TAG, "redeem handleSuccessMessage(Object obj) hurray we received a responseCode: " + responseCode);

            // The handler may fire after the fragment is detached, in which case nothing is done
            // and no event is logged.
            if (getActivity() != null) {
                //register for push
                if (TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken())
                        || gartaBexAPI.getStorage().getAppVersion() == Integer.MIN_VALUE) {
                    // Push registration is retried here under the same condition as onResume so a
                    // newly activated line gets a token.
                    getActivity().startService(new Intent(getActivity(), RegisterForPushService.class));
                }

                Logger.debug(TAG, "redeem Closing GartaBexGoSimActivateActivity.");
                // If no telephony service is available, the event is logged with an empty map.
                HashMap<String, String> analyticsMap = new HashMap<String, String>();
                HashMap<String, String> internalAnalyticsMap = new HashMap<String, String>();
                internalAnalyticsMap.put("paircode", editTextActivationCode.getText().toString());
                if (getActivity() != null) {
                    final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (null != telephonyManager) {
                        analyticsMap.put("msisdn", (TextUtils.isEmpty(telephonyManager.getLine1Number())) ? "" : telephonyManager.getLine1Number());
                        analyticsMap.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        // The map is replaced by whatever populateMvnoAnalyticsParameters returns,
                        // so only the entries put after this line are sure to be in the logged
                        // event.
                        analyticsMap = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), analyticsMap);
                        analyticsMap.put("paircode", editTextActivationCode.getText().toString());
                        analyticsMap.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        analyticsMap.put("responsecode", "success");
                        internalAnalyticsMap.put("iccid", telephonyManager.getSimSerialNumber());
                    }
                }

                // Same event name as the failure path; the responsecode value "success" tells the
                // two apart.
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoActivationCodeSent", analyticsMap);

                // RESULT_OK tells the launching activity that activation went through before this
                // screen closes.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        @Override
        protected void onFinish() {
            Logger.debug(TAG, "redeem onFinish()");
            dismissDialog(DIALOG_TAG_LOADING);
        }

        @Override
        protected void onFailure(Object failureObject) {
            // The base handler runs first, then this screen builds analytics and picks a dialog.
            super.onFailure(failureObject);

            // Filled the same way as on success, except paircode and simstatus are put before the
            // map is replaced, so whether they appear depends on what
            // populateMvnoAnalyticsParameters returns.
            HashMap<String, String> analyticsMap = new HashMap<String, String>();
            HashMap<String, Object> internalAnalyticsMap = new HashMap<String, Object>();
            internalAnalyticsMap.put("paircode", editTextActivationCode.getText().toString());
            if (getActivity() != null) {
                final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    analyticsMap.put("msisdn", (TextUtils.isEmpty(telephonyManager.getLine1Number())) ? "" : telephonyManager.getLine1Number());
                    analyticsMap.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                    analyticsMap.put("paircode", editTextActivationCode.getText().toString());
                    analyticsMap.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                    analyticsMap = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), analyticsMap);
                    internalAnalyticsMap.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                    internalAnalyticsMap.put("iccid", telephonyManager.getSimSerialNumber());
                }
            }
            // investigate failureObject further
            if (failureObject == null) {
                analyticsMap.put("responsecode", "unknown");
                Logger.debug(TAG, "redeem onFailure(Object failureObj) failureObj == null");
                showDialog(DIALOG_TAG_GENERIC_ERROR);
            } else {
                // A non-null failure that is not an Integer sets no responsecode and shows no
                // dialog, though the event is still logged below.
                if (failureObject instanceof Integer) {
                    int error = ((Integer) failureObject).intValue();
                    internalAnalyticsMap.put("responsecode", error);
                    Logger.debug(TAG, "redeem onFailure(object) errorCode: " + error);

                    // handle error
                    switch (error) {
                        case 400:
                            analyticsMap.put("responsecode", "400");
                            showDialog(DIALOG_TAG_400);
                            break;
                        case 422:
                            analyticsMap.put("responsecode", "Invalid Code");
                            showDialog(DIALOG_TAG_INVALID_CODE_TYPE);
                            break;
                        case 423:
                            analyticsMap.put("responsecode", "Expired Code");
                            showDialog(DIALOG_TAG_EXPIRED_CODE);
                            break;
                        case 404:
                            analyticsMap.put("responsecode", "Invalid Code");
                            showDialog(DIALOG_TAG_NON_EXISTENT_CODE);
                            break;
                        case 409:
                            analyticsMap.put("responsecode", "Code Used");
                            showDialog(DIALOG_TAG_CODE_USED);
                            break;
                        case 410:
                            analyticsMap.put("responsecode", "Code Used");
                            showDialog(DIALOG_TAG_ALREADY_ACTIVATED);
                            break;
                        case 411:
                            analyticsMap.put("responsecode", "Code Mismatch");
                            showDialog(DIALOG_TAG_MISMATCH);
                            break;
                        case 429:
                            analyticsMap.put("responsecode", "Max Retries");
                            showDialog(DIALOG_TAG_TOO_MANY_ATTEMPTS);
                            break;
                        case 500:
                            analyticsMap.put("responsecode", "500");
                            showDialog(DIALOG_TAG_500);
                            break;
                        default:
                            // Unlisted codes are logged as their decimal text, so 403 records
                            // "403" and shows the generic error dialog.
                            analyticsMap.put("responsecode", error+"");
                            showDialog(DIALOG_TAG_GENERIC_ERROR);
                    }
                }
            }
            // Logged for every failure branch, including the non-Integer case.
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoActivationCodeSent", analyticsMap);
        }

        @Override
        protected void onFailure(String errorMessage) {
            // This overload only logs the message; it shows no dialog and sends no analytics
            // event.
            super.onFailure(errorMessage);
            Logger.debug(TAG, "redeem onFailure(String message) message: " + errorMessage);
        }
    };
}
