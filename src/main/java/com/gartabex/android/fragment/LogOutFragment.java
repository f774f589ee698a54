/*
 * Confirms sign-out by showing the user's phone numbers and emails, then deregisters the device
 * and logs the user out. onCreateView sets the action bar, binds the views and calls setUpUi,
 * which picks one of two layouts depending on whether buildAddressList found any entries; both
 * sign-out buttons call logout. logout shows a progress dialog, registers userListener and asks
 * the user service to log out the device. The listener's completion callback unregisters itself,
 * logs out, clears ads and app-index data and schedules a logout alarm notification, while its
 * failure callback shows an error dialog and sends an analytics event.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.UserProfileActivity;
import com.gartabex.android.push.PushHelper;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.view.FontableButton;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.data.Matchable;
import com.gartabex.data.Verification;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LogOutFragment extends BaseFragment {

    public static String TAG = "LogOutFragment";

    /**
     * Each dialog has a numeric id passed to GartaBexCustomDialogFragment and a tag string used to
     * show, dismiss and match it in onCreateDialog.
     */
    private static final int ID_DIALOG_PROGRESS = 1;
    private static final String TAG_DIALOG_PROGRESS = "com.gartabex.android.fragment.TAG_DIALOG_PROGRESS";

    private static final int ID_LOG_OUT_ERROR_DIALOG = 2;
    private static final String TAG_DIALOG_ERROR_LOG_OUT = "com.gartabex.android.fragment.TAG_DIALOG_ERROR_LOG_OUT";

    private FontableTextView singOutMatchableListTextView;

    //UI Elements
    private LinearLayout noMatchablesLinearLayout;
    /**
     * The two alternative layouts; setUpUi makes exactly one of them visible.
     */
    private LinearLayout matchablesLinearLayout;

    /**
     * Each layout has its own message view, and both always receive the same text.
     */
    private TextView logOutNoMatchableTptnMessage;
    private TextView logOutMatchableTptnMessage;

    private FontableButton matchableAddEmailPhoneNumberButton;
    private FontableButton noMatchableAddEmailPhoneNumberButton;


    private FontableButton signOutNoMatchables;
    private FontableButton signOutMatchables;


    /**
     * Registered only inside logout(), and only the two device-update callbacks act; every other
     * callback is empty.
     */
    private UserListener userListener = new UserListener() {


        @Override
        public void onUserBalanceUpdated() {

        }

        @Override
        public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledgerChanges) {

        }

        @Override
        public void onErrorDeletingMatchable() {

        }

        @Override
        public void onMatchableDeleted() {

        }

        @Override
        public void onAvatarUploadSuccess(Object tag) {

        }

        @Override
        public void onFetchUserCompleted(String requestToken) {

        }

        @Override
        public void onAvatarUploadFailed(int errorCode, Object object) {

        }

        @Override
        public void onFetchUserFailed(String requestToken) {

        }

        @Override
        public void onUserDeviceUpdateComplete() {

            Logger.debug(TAG, "onUserDeviceUpdateComplete()");
            if(gartaBexAPI != null) {
                // Unregistering first stops any further user events from reaching this fragment
                // once the sign-out has finished.
                gartaBexAPI.getUserService().unRegisterUserListener(userListener);
                gartaBexAPI.getUserService().logout();
                gartaBexAPI.getAdsService().onDestroy(getActivity());
                FirebaseAppIndex.getInstance().removeAll();
                gartaBexAPI.getAlarmService().createLogoutAlarmNotification();

            }
            // getActivity() is null once the fragment is detached, and the dialog cannot be
            // dismissed without a host.
            if (getActivity() != null) {
                dismissDialog(TAG_DIALOG_PROGRESS);
            }
        }

        @Override
        public void onUserDeviceUpdateFailed(int errorCode) {

            Logger.debug(TAG, "onUserDeviceUpdateFailed()");
            if(gartaBexAPI != null) {
                gartaBexAPI.getUserService().unRegisterUserListener(userListener);
            }

            if (getActivity() != null) {
                dismissDialog(TAG_DIALOG_PROGRESS);

                showDialog(TAG_DIALOG_ERROR_LOG_OUT);
            }
            // The analytics event is sent even when the fragment is no longer attached.
            sendErrorBeacon(errorCode);

        }

        @Override
        public void onDeviceDeregistered() {

        }

    };

    /**
     * Builds a settingSignOutError event with a fixed screen name and the error code as text, so a
     * code of 500 is sent as "500".
     */
    private void sendErrorBeacon(int errorCode) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("screenname", "LogoutViewController");
        attributes.put("errorcode", String.valueOf(errorCode));
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("settingSignOutError", attributes);
    }

    public static LogOutFragment newInstance() {
        return new LogOutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_log_out, container, false);

        setActionBar();

        bindUiElements(rootView);

        setUpUi();

        return rootView;
    }

    /**
     * Must run after bindUiElements, because every view field it uses is assigned there; when no
     * user is logged in, it finishes the host activity instead.
     */
    private void setUpUi() {

            if (gartaBexAPI.getUserService().getLoggedInUser() != null) {

                List<String> matchablesList = buildAddressList();
                // An empty list selects the no-matchables layout, and only the other layout shows
                // the list text.
                if (matchablesList.isEmpty()) {
                    noMatchablesLinearLayout.setVisibility(View.VISIBLE);
                    matchablesLinearLayout.setVisibility(View.GONE);

                    noMatchableAddEmailPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                            startActivity(intent);
                        }
                    });

                    signOutNoMatchables.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logout();
                        }
                    });
                } else {
                    noMatchablesLinearLayout.setVisibility(View.GONE);
                    matchablesLinearLayout.setVisibility(View.VISIBLE);

                    // Each entry goes on its own line.
                    String formatedNumbers = buildStringFromList(matchablesList);
                    singOutMatchableListTextView.setText(formatedNumbers);

                    matchableAddEmailPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                            startActivity(intent);
                        }
                    });

                    signOutMatchables.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logout();
                        }
                    });
                }

                // Only the first entry of the persona's TPTN list is shown; if it cannot be
                // formatted, the message falls back to the no-TPTN text.
                if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {

                    String tptn = fomatAsNationalPhone(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().get(0).getPhoneNumber());

                    if (tptn != null) {
                        // Locale.US keeps the formatting of the resource's placeholders
                        // independent of the device locale.
                        String logOutFinalTptnMessage = String.format(Locale.US,getString(R.string.sign_out_tptnt), tptn);
                        logOutNoMatchableTptnMessage.setText(logOutFinalTptnMessage);
                        logOutMatchableTptnMessage.setText(logOutFinalTptnMessage);
                    } else {
                        logOutNoMatchableTptnMessage.setText(getString(R.string.sign_out_no_tptn));
                        logOutMatchableTptnMessage.setText(getString(R.string.sign_out_no_tptn));
                    }
                } else {

                    logOutNoMatchableTptnMessage.setText(getString(R.string.sign_out_no_tptn));
                    logOutMatchableTptnMessage.setText(getString(R.string.sign_out_no_tptn));
                }
            } else {
                getActivity().finish();
            }

    }

    /**
     * Entries are added in a fixed order: the persona's first TPTN, then matchables, then
     * primary-email verifications. TPTN matchables are skipped because the number was already
     * taken from the persona. PSTN, EMAIL and EMAIL_PRIMARY matchables count only when VERIFIED,
     * and any other type is added raw regardless of status. Only verification values are checked
     * against the list for duplicates, so two identical matchables both appear.
     */
    private List<String> buildAddressList() {
        List<String> matchablesList = new ArrayList<>();

        // The number is dropped if formatting fails, like the other phone entries below.
        if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
            String tptn = fomatAsNationalPhone(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().getTptns().get(0).getPhoneNumber());
            if (tptn != null) {
                matchablesList.add(tptn);
            }
        }

        List<Matchable> matchables = gartaBexAPI.getUserService().getLoggedInUser().getMatchables();
        if ((matchables != null) && (matchables.size() > 0)) {
            for (Matchable matchable : matchables) {
                if (matchable.getType() != Matchable.MatchableType.TPTN) {
                    if ((matchable.getType() == Matchable.MatchableType.PSTN) ||
                            (matchable.getType() == Matchable.MatchableType.EMAIL) ||
                            (matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY)) {
                        if (matchable.getStatus() == Matchable.MatchableStatus.VERIFIED) {
                            // A value that parses as a phone number is shown in national format
                            // and is dropped if formatting fails; any other value, such as an
                            // email, is kept as is.
                            if (PhoneUtils.isValidPhoneNumber(matchable.getValue())) {
                                String formatted = fomatAsNationalPhone(matchable.getValue());
                                if (formatted != null) {
                                    matchablesList.add(formatted);
                                }
                            } else {
                                matchablesList.add(matchable.getValue());
                            }
                        }
                    } else {
                        matchablesList.add(matchable.getValue());
                    }
                }
            }
        }

        List<Verification> verifications = gartaBexAPI.getUserService().getLoggedInUser().getVerifications();

        if ((verifications != null) && (verifications.size() > 0)) {
            for (Verification verification : verifications) {
                if (verification.getVerificationType() == Verification.VerificationType.EMAIL_PRIMARY) {
                    // The same phone-or-text rule as for matchables, plus a duplicate check, so an
                    // address already listed from a matchable is not repeated.
                    if (PhoneUtils.isValidPhoneNumber(verification.getValue())) {

                        String formatted = fomatAsNationalPhone(verification.getValue());
                        if (formatted != null && !matchablesList.contains(formatted)) {
                            matchablesList.add(formatted);
                        }
                    } else {

                        if (!matchablesList.contains(verification.getValue())) {
                            matchablesList.add(verification.getValue());
                        }
                    }
                }
            }
        }

        return matchablesList;
    }

    /**
     * Each entry is followed by a newline, so ["x", "y"] becomes "x\ny\n", including a trailing
     * newline, and an empty list gives "".
     */
    private String buildStringFromList(List<String> matchablesList) {

        StringBuilder stringBuilder = new StringBuilder();
        for (String matchableString : matchablesList) {
            stringBuilder.append(matchableString).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the number in the national format of its region, or null when PhoneUtils cannot
     * parse it or the library throws; exceptions are logged, not rethrown.
     */
    private String fomatAsNationalPhone(String phone) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(util, phone);

            if (phoneNumber != null) {
                return util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    private void logout() {
        // The progress dialog stays up until one of the listener's device-update callbacks
        // dismisses it.
        showDialog(TAG_DIALOG_PROGRESS);
        // The listener is registered before the request is made, so a result delivered during the
        // call still reaches it.
        gartaBexAPI.getUserService().registerUserListener(userListener);
        gartaBexAPI.getUserService().logoutDevice(gartaBexAPI.getUserService().getLoggedInUser(), GeneralUtil.getAppNetworkId(getActivity()), PushHelper.getPushType(), false);

        // The analytics event runs immediately. Clearing the app index and the alarm wait for
        // deregistration to succeed.
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("screenname", "Settings");
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("settingSignOutTap", attributes);
    }

    /**
     * Same custom action bar setup as the learn-more screen, but with the "are you sure" title and
     * doBackTransition on tap, and without changing the elevation.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        AppCompatActivity gartaBexMainActivity = (android.support.v7.app.AppCompatActivity) getActivity();

        ((BaseActivity)getActivity()).setHomeButtonVisibility(true, true);

        ActionBar actionbar = gartaBexMainActivity.getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(gartaBexMainActivity);
        View actionBarView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionbar.setCustomView(actionBarView, layoutParams);

        TextView mTextTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        mTextTitle.setText(R.string.are_you_sure);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        mTextTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                doBackTransition(getActivity());
            }
        });

    }

    /**
     * Each view is cast to the type its field expects, so the layout ids must refer to views of
     * those types.
     */
    private void bindUiElements(View rootView) {
        noMatchablesLinearLayout = (LinearLayout) rootView.findViewById(R.id.no_matchables_linearLayout);
        matchablesLinearLayout = (LinearLayout) rootView.findViewById(R.id.matchables_linearLayout);
        logOutNoMatchableTptnMessage = (TextView) rootView.findViewById(R.id.logout_no_matchable_messages_textView);
        logOutMatchableTptnMessage = (TextView) rootView.findViewById(R.id.logout_messages_textView);
        noMatchableAddEmailPhoneNumberButton = (FontableButton) rootView.findViewById(R.id.no_matchables_add_email_or_phone_button);
        matchableAddEmailPhoneNumberButton = (FontableButton) rootView.findViewById(R.id.matchables_add_email_or_phone_button);
        singOutMatchableListTextView = (FontableTextView) rootView.findViewById(R.id.sign_out_list_matchables_textView);
        signOutNoMatchables = (FontableButton) rootView.findViewById(R.id.no_matchables_sign_out);
        signOutMatchables = (FontableButton) rootView.findViewById(R.id.sign_out);
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // The progress tag is matched ignoring case and the error tag exactly; any other tag is
        // handed to the base class.
        if (TAG_DIALOG_PROGRESS.equalsIgnoreCase(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        }else if(TAG_DIALOG_ERROR_LOG_OUT.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_LOG_OUT_ERROR_DIALOG,
                    getString(R.string.error_register_login_unknown_error),
                    getString(R.string.title_log_out_error),
                    getString(R.string.btn_ok), true);
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment customDialogFragment,
                                           int which) {

        // The error dialog is also dismissed through the tag-based helper; every dialog is then
        // dismissed directly.
        if (customDialogFragment.getTag().equals(TAG_DIALOG_ERROR_LOG_OUT)) {
            dismissDialog(TAG_DIALOG_ERROR_LOG_OUT);
        }
        customDialogFragment.dismiss();
    }
}
