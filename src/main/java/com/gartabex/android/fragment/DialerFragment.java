/*
 * Runs a phone keypad: afterTextChanged reformats each edit of mDigits with libphonenumber,
 * validates it off the main thread and updates the contact, rate and minutes-left views. A valid
 * number can reach searchForPersona, which registers a UserListenerWithPhone whose balance-refresh
 * callback runs getCallRate and, through it, updateRateUi. The dial button hands the number to
 * lookedupPersona, which shows a friend-found dialog or starts a JID or balance-gated PSTN call;
 * some emergency numbers go to the system dialer. Calls started here pass through
 * makeCallWithPermissions, which handles permissions, blocking and the need for a number.
 * ratePerMin and recentphoneNumber are static and shared with the nested dialog.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ContactsMakeCallActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.earning.NoBalanceAlertDialogFragment;
import com.gartabex.android.earning.NoBalanceBottomSheet;
import com.gartabex.android.interfaces.DialerInterface;
import com.gartabex.android.interfaces.EarningCreditsDialogInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.android.provider.DialFeedbackProvider;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.billing.impl.RatePlanImpl;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Entitlement;
import com.gartabex.data.Persona;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.RateplanLookupResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.voice.CallingService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Shows keypad for user to enter a phone number for GartaBex and or PSTN calling.
 */
public class DialerFragment extends BaseBlockingEarningFragment implements View.OnTouchListener, View.OnClickListener, TextWatcher, View.OnLongClickListener,
                                                                           ContactsListener, GartaBexCustomInviteDialogFragmentInterface, GartaBexCustomDialogFragmentInterface, DialerInterface,
                                                                           EarningCreditsDialogInterface, EasyPermissions.PermissionCallbacks {

    /**
     * Log tag for this class; the nested SearchResultDialogFragment logs under the same value
     * because it reads this constant directly.
     */
    public static final String TAG = "DialerFragment";

    /**
     * Argument key written by newInstance. onCreate copies its value into NPLinkphoneNumber, and
     * onCreateView puts that value on the keypad only when its E.164 form is a valid number.
     */
    private static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";

    /**
     * Tags that onCreateDialog maps to dialog fragments. INPUT_MESSAGE_DIALOG and
     * TPTN_ALLOCATION_DIALOG are also compared with fragment.getTag() in
     * onPositiveOrNeutralClicked, so their buttons only act when the dialog was shown under
     * exactly these strings (case ignored).
     */
    private static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";
    private static final String TPTN_ALLOCATION_DIALOG = "tptn_allocation_dialog";
    private static final String TPTN_ALLOCATION_FAILED_DIALOG = "tptn_allocation_failed_dialog";
    /**
     * DIALOG_EARN_CREDITS and DIALOG_FRIEND_FOUND are passed to show() on the child fragment
     * manager in lookedupPersona; dismissDialog searches that manager as well as the activity's,
     * so either can be closed by tag.
     */
    private static final String DIALOG_EARN_CREDITS = "com.gartabex.android.fragment.DIALOG_EARN_CREDITS";
    private static final String DIALOG_EMERGENCY_DIALOG = "com.gartabex.android.fragment.DIALOG_EMERGENCY_DIALOG";
    private static final String DIALOG_FRIEND_FOUND = "com.gartabex.android.fragment.DIALOG_FRIEND_FOUND";

    private static final int INPUT_MESSAGE_DIALOG_ID = 1337;
    /**
     * Dialog type ids passed to GartaBexCustomDialogFragment.newInstance and handed back as
     * dialogTypeId in onCancel and the click callbacks; ID_DIALOG_EMERGENCY_DIALOG and
     * ID_DIALOG_ERROR_403 are the ones those callbacks branch on.
     */
    private static final int TPTN_ALLOCATION_ERROR_DIALOG_ID = 1338;
    private static final int TPTN_ALLOCATION_DIALOG_ID = 11;
    private static final int ID_DIALOG_EARN_CREDITS = 1339;
    private static final int ID_DIALOG_EMERGENCY_DIALOG = 1000;
    /**
     * Request code for the contacts insert intent that the add-to-contact view starts in onClick.
     */
    private static final int REQUEST_ADD_CONTACT = 2;
    private static final int ID_DIALOG_MVNO_GET_CREDIT = 8;

    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 5;
    protected static final int ID_DIALOG_EARNING_ERROR = 6;
    protected static final int ID_DIALOG_ERROR_403 = 10;
    /**
     * Class.getPackage() is concatenated through Package.toString(), so these tags carry a
     * "package ..." prefix; that is harmless because the tags are only compared with equals, never
     * parsed.
     */
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = DialerFragment.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = DialerFragment.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    private static final String TAG_DIALOG_MVNO_GET_CREDIT = DialerFragment.class.getPackage() + "TAG_DIALOG_MVNO_GET_CREDIT";
    private static final String TAG_DIALOG_ERROR_403 = DialerFragment.class.getSimpleName() + "TAG_DIALOG_ERROR_403";

    /**
     * Request code given to EasyPermissions.requestPermissions in makeCallWithPermissions; the
     * user's answer comes back through onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 2674;

    // Dialpad buttons and other elements
    private EditText   mDigits;
    /**
     * Its icon reflects the current number: the theme's dial_button drawable when nothing parses,
     * the free drawable for a found persona, and the paid or subscription drawables chosen by
     * updateContactUi and updateRateUi.
     */
    private ImageButton mDialButton;
    private ImageView  mDeleteButton;
    /**
     * Shows how many minutes the balance buys, or a lookup or store message; afterTextChanged
     * hides it at the start of every edit and the getCallRate subscription shows it again.
     */
    private TextView   userMinutesLeft;

    private TextView  contactNameTextView;
    private TextView  contactTypeTextView;
    private TextView  addToContactsTextView;
    private TextView  rateTextView;
    private TextView  localeTextView;

    /**
     * Shown by searchForPersona once a number validates and hidden by afterTextChanged when the
     * input no longer parses; it opens the invite dialog for the dialed number.
     */
    private View      mInviteButton;
    private View      mMinuteBalanceButton;
    private View      contactLayout;
    private View      rateLayout;

    /**
     * True while mDigits holds the INTERNATIONAL text that afterTextChanged wrote itself. It is
     * cleared for emergency numbers and unparsable input, which forces a rewrite on the next edit
     * even when the text already matches.
     */
    private boolean              isFormatted = false;
    /**
     * Last text afterTextChanged stored: the INTERNATIONAL format for ordinary numbers, the
     * NATIONAL format for emergency numbers. The dial button and updateContactUi run their
     * emergency checks against it rather than against mDigits.
     */
    private String               inputString = "";
    /**
     * String form of the last fetched rate, or null when the server answered 200 without a plan.
     * updateRateUi uses null to pick the store message and to blank the rate text.
     */
    private String               ratePlanCost = "";
    /**
     * Static, so it outlives this instance. It holds the last E.164 number dialed (or the raw text
     * for a Canadian user's US emergency number); pressing dial on an empty keypad refills the
     * field from it.
     */
    private static String        recentphoneNumber = "";
    /**
     * Static per-minute rate written on the IO thread by fetchRateFromServer and read by
     * updateRateUi, lookedupPersona and SearchResultDialogFragment. Zero means no rate known yet
     * or free calling; a positive value is divided into the balance to get whole minutes.
     */
    private static double        ratePerMin = 0;
    /**
     * Compared against an integer minute count after zero has been handled, so in effect only a
     * balance worth exactly one minute triggers the earn-credits dialog.
     */
    private static final double  DEFAULT_LOW_BALANCE_THRESHOLD = 1.0;
    private String               NPLinkphoneNumber;
    /**
     * Last rate lookup response, kept even when its code is not 200. While it holds a non-200
     * code, the dial button shows showRatePlanResponseError instead of dialing.
     */
    RateplanLookupResponse rateplanLookupResponse = null;

    // Vibrates the device when you enter a digit
    private DialFeedbackProvider mDialFeedback;

    // Fetches the call rate once the user balance has been refreshed
    private UserListenerWithPhone userListenerWithPhone;

    /**
     * Persona found for the typed number by searchForPersona; reset to null at each lookup. The
     * dial button passes it to lookedupPersona, where null selects the plain PSTN path.
     */
    private Persona                    personaToCall = null;

    /**
     * Created only when calling permissions must be requested; it carries the pending call's
     * address, type and display string, and its presence decides whether permission results are
     * forwarded to EasyPermissions.
     */
    private PermissionsUtil.CallingPermissionCallback   callingPermissionsCallback = null;

    /**
     * Pending call saved by makeCallWithPermissions when the address is blocked; onPositiveClicked
     * uses blockingToAddress to find the contact method and onUnblockingContactMethodSuccess
     * replays the call from all three fields.
     */
    private CallingService.CallAddressType  blockingCallAddressType;
    /**
     * Overwritten by getCallRate with the logged-in user's current persona, whose TPTN contact
     * method becomes the caller address of the rate lookup.
     */
    private Persona persona;
    private String blockingToAddress;
    private String blockingDisplayString;
    /**
     * Static so the nested static SearchResultDialogFragment can reach them: its PSTN button
     * reassigns earnCreditsDialogFragment and dismisses friendFoundDialogFragment through these
     * fields.
     */
    private static EarnCreditsDialogFragment earnCreditsDialogFragment;
    private static SearchResultDialogFragment friendFoundDialogFragment;

    /**
     * Parsed and formatted into the message of the TPTN_ALLOCATION_DIALOG when onCreateDialog
     * builds it.
     */
    private String obtainedNumberString = null;

    // Closes the progress dialog and reports earning errors
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {
        // Registered in onCreate and removed in onDestroy. The show, close and error callbacks
        // dismiss the dialog tagged FRAGMENT_TAG_PROGRESS; onWatchVideo and onCompleteOffers call
        // showProgressDialog just before asking the ads service for content. Game-demo and credit
        // callbacks are ignored.
        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
        }

        @Override
        public void onShowVideoError(EarningServiceListener.EarningErrorCode errorCode) {
            Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
            // NO_VIDEO shows the no-inventory dialog. FAILED re-initialises earning and then shows
            // the generic error dialog; any other code only shows the generic error dialog.
            if (errorCode == EarningServiceListener.EarningErrorCode.NO_VIDEO) {
                Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
            } else {
                // Re-initialize earning after a failure
                if (errorCode == EarningServiceListener.EarningErrorCode.FAILED && getActivity() != null) {
                    // The activity check above matters because this callback can arrive after the
                    // fragment has detached, and EarningCookieImpl is built from both the
                    // application context and the activity.
                    gartaBexAPI.getAdsService()
                            .initEarning(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), false);
                }
                Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                showDialog(TAG_DIALOG_EARNING_ERROR);
            }
        }

        @Override
        public void onShowOfferWallError(EarningServiceListener.EarningErrorCode errorCode) {
            Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
            // Unlike the video path, an offer-wall failure never re-initialises earning;
            // NO_OFFER_WALL gives the no-inventory dialog and every other code the generic error
            // dialog.
            if (errorCode == EarningServiceListener.EarningErrorCode.NO_OFFER_WALL) {
                Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
            } else {
                Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                showDialog(TAG_DIALOG_EARNING_ERROR);
            }
        }

        @Override
        public void onVideoClosed() {
            Logger.debug(TAG, "onVideoClosed.");
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");
            dismissDialog("com.gartabex.android.fragment.FRAGMENT_TAG_PROGRESS");
        }

        @Override
        public void onGameDemoError(EarningServiceListener.EarningErrorCode errorCode) {
            // do nothing.
        }

        @Override
        public void onGameDemoFinished() {
            // do nothing.
        }

        @Override
        public void onShowGameDemo() {
            // do nothing.
        }

        @Override
        public void onVideoCredited(int credits) {
            // do nothing.
        }
    };

    /**
     * Creates an instance of this fragment with a phone number.
     */
    public static DialerFragment newInstance(String phoneNumber) {
        // The number is only a prefill: onCreateView shows it when valid, and nothing is dialed
        // until the user presses the dial button.
        DialerFragment dialerFragment = new DialerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PHONE_NUMBER, phoneNumber);
        dialerFragment.setArguments(bundle);
        return dialerFragment;
    }

    /**
     * Instantiates this fragment and instantiate a direct call for the supplied address and displayString
     *
     * @param addressToCall     the address to call
     * @param displayString     the display string (Name displayed in the Call Session UI)
     * @return                  DialerFragment instance
     */
    public static DialerFragment newInstanceWithInstantCall(String addressToCall, String displayString) {
        // The call is placed from onCreate, and only when savedInstanceState is null, so a
        // fragment recreated after a configuration change does not dial again even though its
        // arguments survive.
        DialerFragment dialerFragment = new DialerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", addressToCall);
        bundle.putString("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", displayString);
        dialerFragment.setArguments(bundle);
        return dialerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paused and resumed with the fragment in onPause and onResume; onClick asks it for
        // feedback after each key and onTouch stops it on ACTION_UP.
        mDialFeedback = new DialFeedbackProvider(getActivity(), false);

        Logger.debug(TAG, "this is fucked up.");

        // KEY_PHONE_NUMBER wins: when both argument sets are present, only the prefill happens and
        // no instant call is placed.
        if (getArguments() != null && getArguments().containsKey(KEY_PHONE_NUMBER)) {

            NPLinkphoneNumber = getArguments().getString(KEY_PHONE_NUMBER);
            
        } else if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL")
                && getArguments().containsKey("com.gartabex.android.fragment.INTENT_DISPLAY_STRING")) {

            String addressToCall = getArguments().getString("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL");
            String displayString = getArguments().getString("com.gartabex.android.fragment.INTENT_DISPLAY_STRING");

            // clear the dialpad
            if (mDigits != null) {
                mDigits.setText("");
            }

            // Make the call and open up the session activity
            if (JidUtil.isJid(addressToCall) && JidUtil.getJidType(addressToCall) == 0) {
                makeCallWithPermissions(addressToCall, CallingService.CallAddressType.JID, displayString);
            } else {
                // A JID address is called as JID and anything else as PSTN;
                // makeCallWithPermissions then deals with permissions, blocking and whether a
                // number is needed.
                CallingService.CallAddressType type = JidUtil.isJid(addressToCall) ? CallingService.CallAddressType.JID
                                                                                   : CallingService.CallAddressType.PSTN;
                makeCallWithPermissions(addressToCall, type, displayString);
            }
        }

        // Registered here rather than in onCreateView so it is added once per fragment; onDestroy
        // removes it.
        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup inflatedContainer;
        try {
            // On an inflation failure the error is logged, the method returns null and none of the
            // view fields are assigned.
            inflatedContainer = (ViewGroup) inflater.inflate(R.layout.fragment_dialer, container, false);
        } catch (Exception e) {
            Logger.error(TAG, e);
            inflatedContainer = null;
        }

        ViewGroup dialerContainer = inflatedContainer;
        if (dialerContainer != null) {
            // Show the number to the user
            dialerContainer = (ViewGroup) inflater.inflate(R.layout.fragment_dialer, container, false);
            mDigits = (EditText) dialerContainer.findViewById(R.id.digits);
            // Registering this fragment as TextWatcher routes every edit, including synthetic keys
            // from keyPressed and setText calls, through afterTextChanged.
            mDigits.addTextChangedListener(this);
            mDigits.setOnClickListener(this);
            mDigits.setOnLongClickListener(this);
            // How many User minutes left

            userMinutesLeft = (TextView) dialerContainer.findViewById(R.id.minutes_left);

            mDialButton = (ImageButton) dialerContainer.findViewById(R.id.dialButton);
            mDialButton.setOnClickListener(this);

            mInviteButton = dialerContainer.findViewById(R.id.invite_button);
            mInviteButton.setOnClickListener(this);

            mMinuteBalanceButton = dialerContainer.findViewById(R.id.get_more_button);
            mMinuteBalanceButton.setOnClickListener(this);

            rateLayout = dialerContainer.findViewById(R.id.rate_layout);
            localeTextView = (TextView) dialerContainer.findViewById(R.id.locale);
            rateTextView = (TextView) dialerContainer.findViewById(R.id.rate);

            // Contact information
            contactLayout = dialerContainer.findViewById(R.id.contact_layout);
            contactNameTextView = (TextView) dialerContainer.findViewById(R.id.contact_name);
            contactTypeTextView = (TextView) dialerContainer.findViewById(R.id.contact_type);

            // Delete digits button
            mDeleteButton = (ImageView) dialerContainer.findViewById(R.id.delete_digits_button);
            mDeleteButton.setOnClickListener(this);
            mDeleteButton.setOnLongClickListener(this);
            // Starts hidden; afterTextChanged shows it at the first character and hides it again
            // when the field becomes empty.
            mDeleteButton.setVisibility(View.INVISIBLE);

            addToContactsTextView = (TextView) dialerContainer.findViewById(R.id.add_to_contact);
            addToContactsTextView.setOnClickListener(this);

            // setupKeypad calls mDigits.requestFocus(), so it must run after mDigits is assigned
            // above.
            setupKeypad(dialerContainer);
            setActionBar((AppCompatActivity) getActivity());
            // Paired with unregisterContactsListener in onDestroy; persona search results arrive
            // through onSearchFinished.
            gartaBexAPI.getContactsService().registerContactsListener(this);

            checkEmergencyDialog();

            // Setting the prefill runs afterTextChanged, which formats it and starts the validity
            // check and contact lookup as if the user had typed it.
            if (!TextUtils.isEmpty(NPLinkphoneNumber)) {
                String e164Number = PhoneUtils.getPhoneNumberE164(NPLinkphoneNumber);
                if (PhoneUtils.isValidPhoneNumber(e164Number)) {
                    mDigits.setText(NPLinkphoneNumber);
                    mDeleteButton.setVisibility(View.VISIBLE);
                }
            }

        }

        return dialerContainer;
    }

    /**
     * Called from onCreateView, so the notice returns on each view creation until onCancel or a
     * positive click with ID_DIALOG_EMERGENCY_DIALOG stores the opt-in. Logged-in users whose
     * country is exactly "CA" never get it from here.
     */
    private void checkEmergencyDialog() {
        // Show the no-emergency-calls notice until the user has opted in
        if(!gartaBexAPI.getStorage().hasEmergencyOptIn() && gartaBexAPI.getUserService().isLoggedIn() && gartaBexAPI.getUserService().getLoggedInUser() != null
                && !gartaBexAPI.getUserService().getLoggedInUser().getCountry().equals("CA")){
            showDialog(DIALOG_EMERGENCY_DIALOG);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getContactsService().unregisterContactsListener(this);

        if (userListenerWithPhone != null) {
            gartaBexAPI.getUserService().unRegisterUserListener(userListenerWithPhone);
        }
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
    }

    @Override
    protected DialogFragment onCreateDialog(String dialogTag) {
        // Launch invite dialog.
        if (INPUT_MESSAGE_DIALOG.equals(dialogTag)) {
            // Log the invite tap before showing the invite dialog.
            HashMap<String, String> analyticsMap = new HashMap<>();
            // The invite-tap analytics event is logged when the dialog is built, using the
            // "Dialpad" screen name from getScreenName.
            analyticsMap.put("screenname", getScreenName());
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", analyticsMap);

            return InviteInputMessageDialogFragment.newInstance(gartaBexAPI.getFirebaseConfigService().getWebLinkInvite());
        } else if (DIALOG_EMERGENCY_DIALOG.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EMERGENCY_DIALOG,
                    getString(R.string.no_emergency_calls_description),
                    getString(R.string.no_emergency_calls_title),
                    getString(R.string.no_emergency_calls_button), true);
        } else if (TPTN_ALLOCATION_FAILED_DIALOG.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_ERROR_DIALOG_ID,
                    getResources().getString(R.string.error_new_assigned_tptn),
                    getString(R.string.new_tptn_phone),
                    getString(R.string.btn_ok), true);
        } else if (TAG_DIALOG_EARNING_NO_INVENTORY.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_NO_INVENTORY,
                    getString(R.string.earning_no_inventory_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_ERROR.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_ERROR,
                    getString(R.string.earning_error_message),
                    getString(R.string.earning_error_dialog_title_text),
                    getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_ERROR_403.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_ERROR_403,
                    getString(R.string.error_tptn_403),
                    getString(R.string.dialog_close_video_title),
                    getString(R.string.btn_ok),
                    getString(R.string.calling_error_support_button));
        } else if (TPTN_ALLOCATION_DIALOG.equals(dialogTag)) {
            // The message embeds obtainedNumberString after PhoneUtils parses and formats it.
            return GartaBexCustomDialogFragment.newInstance(TPTN_ALLOCATION_DIALOG_ID,
                    String.format(getResources().getString(R.string.new_assigned_tptn), PhoneUtils.formatPhoneNumber(PhoneUtils.parsePhoneNumber(obtainedNumberString))),
                    getResources().getString(R.string.new_tptn_phone),
                    getResources().getString(R.string.btn_ok), true);
        } else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogTag)) {
            // The id 111751 is also matched in onPositiveOrNeutralClicked to open
            // CustomizeNumberActivity, so both places must change together; the negative button
            // only dismisses through onNegativeClicked.
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed),
                    getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now),
                    getString(R.string.get_a_number));
        }
        return super.onCreateDialog(dialogTag);
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment fragment, int dialogTypeId) {
        // cancel and dismiss the dialog fragment.
        fragment.dismiss();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogTypeId, String data) {
        // The invite dialog re-validates the current keypad text and sends the invite only if the
        // user's persona has a TPTN; otherwise it asks for a number with the NEEDS_TPTN dialog.
        if (fragment.getTag().equalsIgnoreCase(INPUT_MESSAGE_DIALOG)) {
            if (PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(mDigits.getText().toString()))) {
                if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                    gartaBexAPI.getInviteService().inviteANumber(PhoneUtils.getPhoneNumberE164(mDigits.getText().toString()) , data,
                                                                 gartaBexAPI.getUserService().getLoggedInUser(), "Dialpad", "Dialpad");

                    // LOG EVENT DIALER ANALYTICS -> Dialpad - Invite send tap
                    HashMap<String, String> analyticsMap2 = new HashMap<>();
                    analyticsMap2.put("screenname", getScreenName());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", analyticsMap2);
                } else {
                    showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                }
            }
            fragment.dismiss();
        }
        // Runs for every dialog that reports here, not only the invite dialog, so any such
        // positive click empties the keypad.
        mDigits.setText("");
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment fragment, int dialogTypeId) {
        if (dialogTypeId == ID_DIALOG_EMERGENCY_DIALOG) {
            gartaBexAPI.getStorage().setEmergencyOptIn(true);
        }
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment fragment, int dialogTypeId) {
        if (dialogTypeId == ID_DIALOG_EMERGENCY_DIALOG) {
            gartaBexAPI.getStorage().setEmergencyOptIn(true);
        }

        // The 403 dialog's support button opens an email chooser for support and then finishes the
        // host activity.
        if (dialogTypeId == ID_DIALOG_ERROR_403) {
            // Email Support
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@helpdesk.example", null));

            startActivity(Intent.createChooser(intent, getString(R.string.calling_error_support_button)));
            getActivity().finish();
        } else if (fragment.getTag().equalsIgnoreCase(TPTN_ALLOCATION_DIALOG)) {

            // The allocation dialog's button dials the remembered recentphoneNumber as PSTN, using
            // the number itself as display string.
            makeCallWithPermissions(recentphoneNumber, CallingService.CallAddressType.PSTN, recentphoneNumber);

        } else if (dialogTypeId == 111751) {
            CustomizeNumberActivity.startActivity(getContext());
        }

        fragment.dismiss();
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment fragment, int dialogType) {
        super.onPositiveClicked(fragment, dialogType);

        if (fragment.getTag().equalsIgnoreCase(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO)) {

            String address;

            // if the address is not a full jid
            if (JidUtil.isJid(blockingToAddress)) {
                address = blockingToAddress;
            } else {
                // A bare number is turned into a JID by appending "@" and a fixed domain so
                // getContactMethodByJid can look it up.
                address = blockingToAddress.concat("@").concat("sms.messenger.example");
            }

            List<ContactMethod> contactMethods = new ArrayList<>(1);
            contactMethods.add(gartaBexAPI.getContactsService().getContactMethodByJid(address));
            gartaBexAPI.getBlockingService().blockContactMethods(contactMethods, gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), false);
        }
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment fragment, int dialogType) {
        super.onNegativeClicked(fragment, dialogType);
    }

    @Override
    public void onNeutralClicked(BlockingCustomDialogFragment fragment, int dialogType) {
        super.onNeutralClicked(fragment, dialogType);
    }

    /**
     * Unblocking a contact was successful, use the blockingCallAddress field to continue staring a call session
     */
    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();
        Logger.debug(TAG, "onUnblockingContactMethodSuccess");
        // makeCallWithPermissions checks the blocking state again, so the call only proceeds if
        // the address now reads as unblocked.
        makeCallWithPermissions(blockingToAddress, blockingCallAddressType, blockingDisplayString);
    }

    @Override
    public void onBlockingContactMethodFailed(int statusCode, int opCode) {
        super.onBlockingContactMethodFailed(statusCode, opCode);
        Logger.debug(TAG, "onBlockingContactMethodFailed");
    }

    @Override
    public void onSearchFinished(Persona persona, ContactMethod contactMethod) {
        super.onSearchFinished(persona, contactMethod);

        // The search result can arrive after the fragment has left its activity, when its views
        // and resources must not be touched.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        searchForPersona(persona, contactMethod);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDialFeedback.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mDialFeedback.resume();
    }

    /**
     * The host must be a BaseActivity with a support action bar; the cast fails otherwise. A
     * custom title view replaces the default one, aligned right and centred.
     */
    private void setActionBar(AppCompatActivity appCompatActivity) {
        setHasOptionsMenu(true);

        BaseActivity baseActivity = (BaseActivity) appCompatActivity;
        baseActivity.setHomeButtonVisibility(true, true);

        ActionBar actionBar = appCompatActivity.getSupportActionBar();

        // customize the action bar with the custom view for action bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, // width
                ActionBar.LayoutParams.WRAP_CONTENT, // height
                Gravity.RIGHT | Gravity.CENTER); // gravity

        // Inflated with no parent, so its layout comes only from params passed to setCustomView.
        View actionBarView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarView);
        actionBar.setCustomView(actionBarView, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        View backButton = actionBarView.findViewById(R.id.action_bar_extended_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the parent activity declared for the host and plays the close
                // animation instead of the default transition.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The contacts item opens ContactsMakeCallActivity with a slide-up animation; other items
        // go to the superclass.
        if (item.getItemId() == R.id.contacts) {
            startActivity(new Intent(getActivity(), ContactsMakeCallActivity.class));
            getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBarTexts(View actionBarView) {
        // The title is set from R.string.keypad_actionbar_title; a null view is ignored.
        if (actionBarView == null) {
            return;
        }

        TextView textView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        textView.setText(getActivity().getResources().getString(R.string.keypad_actionbar_title));
    }

    @Override
    public void afterTextChanged(Editable s) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        mMinuteBalanceButton.setVisibility(View.INVISIBLE);
        userMinutesLeft.setVisibility(View.INVISIBLE);
        rateTextView.setText("");

        // A single character is never parsed, so one digit always takes the reset path below.
        if (s.length() > 1) {
            phoneNumber = getPhoneNumberFromInput(s.toString());

            if (phoneNumber != null) {
                String formatStyle = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                boolean isEmergencyNumber =
                        EmergencyNumber.isEmergencyContact(
                                phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));

                // Emergency numbers are shown in INTERNATIONAL form but keep isFormatted false and
                // store their NATIONAL form in inputString, where the dial button's emergency
                // checks read it.
                if (isEmergencyNumber) {
                    String styledFormat =
                            phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                    // The watcher is removed around setText because setText would otherwise call
                    // afterTextChanged again and recurse; it is re-added right after.
                    mDigits.removeTextChangedListener(this);
                    mDigits.setText(styledFormat);
                    mDigits.setSelection(styledFormat.length());
                    isFormatted = false;
                    mDigits.addTextChangedListener(this);
                    inputString = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } else if (!mDigits.getText().toString().equals(formatStyle) || !isFormatted) {
                    mDigits.removeTextChangedListener(this);
                    mDigits.setText(formatStyle);
                    isFormatted = true;
                    mDigits.setSelection(mDigits.getText().length());
                    mDigits.addTextChangedListener(this);
                    inputString = formatStyle;
                }
            }
        } else {
            phoneNumber = null;
        }

        if (phoneNumber != null) {
            final PhoneNumberUtil finalPhoneUtil = phoneUtil;
            final Phonenumber.PhoneNumber finalPhoneNumber = phoneNumber;
            // The validity check runs on the single scheduler and the UI update on the main
            // thread, and results are dropped if the fragment has been removed meanwhile; the
            // subscription goes into the disposables so it can be cleared with the fragment.
            addToDisposables(Observable.just(phoneNumber)
                    .subscribeOn(Schedulers.single())
                    .map(number -> PhoneUtils.isValidPhoneNumber(finalPhoneNumber))
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(isValidPhoneNumber -> isAdded())
                    .doOnNext(isValidPhoneNumber -> updateContactUi(isValidPhoneNumber, finalPhoneNumber, finalPhoneUtil))
                    .subscribe(isValidPhoneNumber -> { }, throwable -> Log.e(TAG, "Phone number check failed", throwable)));
        } else {
            // The default dial icon comes from the theme's dial_button attribute, falling back to
            // btn_dialer_call; the TypedArray is recycled once read.
            int[] attrs = {R.attr.dial_button};
            TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
            int drawableResource = typedArray.getResourceId(0, R.drawable.btn_dialer_call);
            typedArray.recycle();

            isFormatted = false;
            mDialButton.setImageResource(drawableResource);
            rateLayout.setVisibility(View.INVISIBLE);
            contactLayout.setVisibility(View.INVISIBLE);
            addToContactsTextView.setVisibility(View.GONE);
            mInviteButton.setVisibility(View.INVISIBLE);
            mMinuteBalanceButton.setVisibility(View.GONE);
        }

        // Only lengths 0 and 1 touch the delete button, so longer inputs keep whatever visibility
        // it already had.
        if (s.length() == 1) {
            if (mDeleteButton.getVisibility() == View.INVISIBLE) {
                mDeleteButton.setVisibility(View.VISIBLE);
            }
        } else if (s.length() == 0) {
            // no digits left, hide the delete button
            mDeleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private Phonenumber.PhoneNumber getPhoneNumberFromInput(String input) {
        // Input that begins with the address book country's calling code and is longer than it
        // gets a "+" so it parses as international; if that code is 1, "14155550123" becomes
        // "+14155550123", while "1" alone stays as typed. Parse failures return null.
        String correctIso2Code = gartaBexAPI.getStorage().getAddressBookCountryCode();
        int correctCountryCode = PhoneUtils.getCorrectCountryCode(correctIso2Code);

        // input that starts with the country code is treated as an international number
        if (input.startsWith(String.valueOf(correctCountryCode)) && input.length() > String.valueOf(correctCountryCode).length())  {
            //add a plus at the beginning so the phone number can be parsed properly
            input = "+".concat(input);
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Input without a "+" is read as a number of the address book country.
            return phoneUtil.parse(input, gartaBexAPI.getStorage().getAddressBookCountryCode());
        } catch (NumberParseException ex) {
            Log.d("Telefone", "NumberParseException was thrown: " + ex.toString());
            return null;
        }
    }

    private void searchForPersona(Persona persona, ContactMethod contactMethod) {
        // Runs only for a contact method whose address is a valid number. It re-parses the keypad
        // text, not that address, to show the country and build the rate listener, then fills the
        // UI either for a known persona or for a plain phone number.
        String address = null;

        if (contactMethod != null) {
            address = contactMethod.getAddress();
        }

        // Only continue for a valid phone number
        if (address == null || !PhoneUtils.isValidPhoneNumber(PhoneUtils.getPhoneNumberE164(address))) {
            return;
        }

        // Cleared before the lookup so a persona from an earlier number is never dialed for the
        // new one.
        personaToCall = null;

        // Check phone number
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromInput(mDigits.getText().toString());

        if (phoneNumber != null) {
            String phoneNumberStr = PhoneUtils.getPhoneNumberE164(phoneNumber);
            // Gets the country name
            String countryStr = "";

            if (getActivity() != null) {
                countryStr = PhoneUtils.getCountryNameForRegionCode(
                        getActivity().getResources().getStringArray(R.array.country_codes),
                        getActivity().getResources().getStringArray(R.array.country_names),
                        PhoneUtils.getCountryFromCountryCode(phoneNumber));
            }

            // The country name is upper-cased; it stays empty when the fragment has no activity.
            if (countryStr != null) {
                localeTextView.setText(countryStr.toUpperCase());
            }

            // Listen to the user query updates
            userListenerWithPhone = new UserListenerWithPhone(phoneNumberStr);

            // A known persona gets the free icon, the app's colour and name; only a PSTN-type
            // contact method also triggers the rate lookup and shows the invite button.
            if (persona != null) {
                personaToCall = persona;
                rateLayout.setVisibility(View.VISIBLE);
                addToContactsTextView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.VISIBLE);
                rateTextView.setText(getResources().getString(R.string.dialer_rate_free_text));
                mDialButton.setImageResource(R.drawable.btn_dialer_call_free);
                mDialButton.setVisibility(View.VISIBLE);
                contactNameTextView.setTextColor(getResources().getColor(R.color.next_plus_color));
                contactTypeTextView.setTextColor(getResources().getColor(R.color.next_plus_color));

                contactNameTextView.setText(persona.getDisplayString());
                contactTypeTextView.setText(getResources().getString(R.string.app_name));

                // PSTN contact methods also get a rate lookup and the invite button
                if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE) {

                    // Get User rate plan
                    gartaBexAPI.getUserService().registerUserListener(userListenerWithPhone);
                    gartaBexAPI.getUserService().refreshUserBalance();
                    mInviteButton.setVisibility(View.VISIBLE);
                }
            } else {

                // Get User rate plan
                gartaBexAPI.getUserService().registerUserListener(userListenerWithPhone);
                gartaBexAPI.getUserService().refreshUserBalance();
                rateLayout.setVisibility(View.VISIBLE);
                mInviteButton.setVisibility(View.VISIBLE);
                mDialButton.setVisibility(View.VISIBLE);

                ContactMethod phoneContactMethod = gartaBexAPI.getContactsService().getContactMethodFromPhone(phoneNumberStr);

                // First try and find the contact method in our local storage, otherwise offer to add it
                if (phoneContactMethod != null && phoneContactMethod.getContact() != null) {
                    contactLayout.setVisibility(View.VISIBLE);
                    addToContactsTextView.setVisibility(View.GONE);
                    contactNameTextView.setText(phoneContactMethod.getDisplayString());

                    // Show the kind of phone this is like 'mobile/home'
                    String extraTypeInfo = TextUtil.getContactMethodLabel(phoneContactMethod, getActivity());
                    contactTypeTextView.setText(extraTypeInfo);
                } else {
                    addToContactsTextView.setVisibility(View.VISIBLE);
                    contactLayout.setVisibility(View.GONE);
                }

            }
        } else {

            // When the keypad no longer parses, whichever of the add-to-contacts link and contact
            // block was showing keeps its space as INVISIBLE while the other is removed with GONE.
            if (addToContactsTextView.getVisibility() == View.VISIBLE) {
                addToContactsTextView.setVisibility(View.INVISIBLE);
                contactLayout.setVisibility(View.GONE);
            } else {
                addToContactsTextView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.INVISIBLE);
            }

            int[] attrs = {R.attr.dial_button};
            TypedArray typedArray = null;
            // obtainedStyledAttributes is guarded because getActivity() can be null here; without
            // the attributes the icon and the rate, balance and invite views are left unchanged.
            try {
                typedArray = getActivity().obtainStyledAttributes(attrs);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            if (typedArray != null) {
                int drawableResource = typedArray.getResourceId(0, R.drawable.btn_dialer_call);
                mDialButton.setImageResource(drawableResource);

                rateLayout.setVisibility(View.INVISIBLE);
                mMinuteBalanceButton.setVisibility(View.INVISIBLE);
                mInviteButton.setVisibility(View.INVISIBLE);
                typedArray.recycle();
            }
        }
    }

    /**
     * Gathers the lookup inputs on the calling thread, then fetches the rate on the IO scheduler
     * and updates the UI on the main thread only if a rate came back and the fragment is still
     * added. The returned 0.0 is a constant; the rate reaches the UI only through the
     * subscription.
     */
    private double getCallRate(String address) {

        final String fromAddress;
        final String toAddress;
        String currency = "";
        String tptnNumber = "";
        persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
        Collection<Entitlement> entitlements = gartaBexAPI.getUserService().getLoggedInUser().getEntitlements();
        String userEntitlements = "";

        // The caller address is the persona's TPTN; with several TPTN contact methods the last one
        // in iteration order is used.
        for (ContactMethod contactMethod : persona.getContactMethods()) {

            if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.TPTN)) {
                tptnNumber = contactMethod.getAddress();
            }
        }

        // Codes of entitlements that have not expired are joined with commas and the trailing
        // comma is cut, e.g. active "A", expired "B", active "C" give "A,C".
        if (entitlements.isEmpty()) {
            userEntitlements = "";
        } else {
            for (Iterator<Entitlement> iterator = entitlements.iterator(); iterator.hasNext(); ) {
                Entitlement entitlement = iterator.next();

                if (!entitlement.isExpired()) {
                    userEntitlements = userEntitlements + entitlement.getCode() + ",";
                }
            }
            if (userEntitlements.length() > 0) {
                userEntitlements = userEntitlements.substring(0, userEntitlements.length() - 1);
            }
        }

        // An empty currency type is sent as "USD".
        currency = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType().equalsIgnoreCase("") ? "USD"
                                                                                                         : gartaBexAPI.getUserService().getLoggedInUser()
                                                                                                                      .getCurrencyType();

        // Get country or address book country code
        String countryCode = gartaBexAPI.getStorage().getAddressBookCountryCode();

        // Without a TPTN the caller address falls back to libphonenumber's example number for the
        // address book country in E.164 form.
        if (TextUtils.isEmpty(tptnNumber)) {
            fromAddress = PhoneUtils.getPhoneNumberE164(PhoneNumberUtil.getInstance().getExampleNumber(countryCode));
        } else {
            fromAddress = tptnNumber;
        }

        toAddress = address;

        final String finalCurrency = currency;
        final String finalUserEntitlements = userEntitlements;
        // Results of -1 mean the lookup failed and are filtered out, so the UI keeps what it
        // showed before.
        Observable.just(userEntitlements)
                .subscribeOn(Schedulers.io())
                .map(rateplans -> fetchRateFromServer(fromAddress, toAddress, finalCurrency, finalUserEntitlements))
                .filter(retRatePlan -> retRatePlan != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(retRatePlan -> isAdded())
                .doOnNext(retRatePlan -> {
                    mMinuteBalanceButton.setVisibility(View.VISIBLE);
                    userMinutesLeft.setText(getString(R.string.dialer_rate_lookup_message));
                    userMinutesLeft.setVisibility(View.VISIBLE);
                })
                .doOnNext(retRatePlan -> updateRateUi(retRatePlan))
                .subscribe();

        return 0.0;
    }

    /**
     * A valid number is looked up or created as a PSTN_MOBILE contact method and searched for a
     * persona; searchForPersona runs here only when one is found. For an invalid number only the
     * dial icon and colours are adjusted for emergency numbers.
     */
    private void updateContactUi(boolean validNumber, final Phonenumber.PhoneNumber finalPhoneNumber, PhoneNumberUtil finalPhoneUtil) {
        if (validNumber) {
            ContactMethod contactMethod = gartaBexAPI.getContactsService().getAndAddContactMethod(null,
                                                                                                  PhoneUtils.getPhoneNumberE164(finalPhoneNumber),
                                                                                                  ContactMethod.ContactMethodType.PSTN_MOBILE, null, null);
            Persona persona = gartaBexAPI.getContactsService().searchPersona(contactMethod);
            if (persona != null) {
                searchForPersona(persona, contactMethod);
            }
        } else {
            // A logged-in user in Canada or the US whose inputString is a US emergency number gets
            // the paid icon and neutral colours without the national-format check below.
            if (gartaBexAPI.getUserService().isLoggedIn() && (gartaBexAPI.getUserService().getLoggedInUser().getCountry().equalsIgnoreCase("CA")
                                                              || gartaBexAPI.getUserService().getLoggedInUser().getCountry().equalsIgnoreCase("US"))
                && EmergencyNumber.getCountryFromEmergencyNumber(inputString).equalsIgnoreCase("US")) {
                // Set the original dial icon.
                mDialButton.setImageResource(R.drawable.btn_dialer_call_paid);
                int color = ContextCompat.getColor(getContext(), R.color.entitlement_page_product_content_background);
                addToContactsTextView.setTextColor(color);
                contactNameTextView.setTextColor(color);
                contactTypeTextView.setTextColor(color);
            } else {
                // Other invalid numbers are checked in their NATIONAL format; the colour lookup is
                // wrapped because getContext() may be null by now.
                boolean isEmergencyNumber =
                        EmergencyNumber.isEmergencyContact(finalPhoneUtil
                                                                   .format(finalPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));

                if (isEmergencyNumber) {
                    // Set the original dial icon.
                    mDialButton.setImageResource(R.drawable.btn_dialer_call_paid);
                    try {
                        int color = ContextCompat.getColor(getContext(), R.color.entitlement_page_product_content_background);
                        addToContactsTextView.setTextColor(color);
                        contactNameTextView.setTextColor(color);
                        contactTypeTextView.setTextColor(color);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO thread and writes rateplanLookupResponse, ratePlanCost and the static
     * ratePerMin. Addresses are URL-encoded, so "+14155550123" is sent as "%2B14155550123". A 200
     * answer without a plan sets ratePlanCost to null and returns the previous ratePerMin
     * unchanged.
     */
    private Double fetchRateFromServer(String finalFromAddress, String finalToAddress, String finalCurrency, String finalUserEntitlements) {
        try {
            rateplanLookupResponse = gartaBexAPI.getNetworkService().requestRateplanLookup(
                    URLEncoder.encode(finalFromAddress),
                    URLEncoder.encode(finalToAddress),
                    "ORIGINATION",
                    "CALL",
                    finalUserEntitlements, finalCurrency);

            // The response is stored in the field before its status is checked, so the dial button
            // sees even a failed lookup.
            RatePlanImpl ratePlan = rateplanLookupResponse.getResponseBody();

            // If something got a non-200, we can't proceed.
            if (rateplanLookupResponse.getResponseCode() != 200) {
                return -1D;
            }

            if (ratePlan == null) {
                ratePlanCost = null;
            } else {
                try {
                    ratePerMin = ratePlan.getValue();
                    ratePlanCost = String.valueOf(ratePerMin);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            return -1D;
        }

        // After an authorization exception -1 is returned, so the UI does not update with the
        // old rate.
        return ratePerMin;
    }

    /**
     * The parameter shadows the static field of the same name and receives its value. A zero rate
     * with a plan shows the unlimited text, a zero rate with no plan the store text, and any other
     * rate the subscription icon with whole minutes left.
     */
    private void updateRateUi(double ratePerMin) {
        if (!isAdded()) {
            return;
        }

        if (ratePerMin == 0) {

            if (ratePlanCost != null) {
                mDialButton.setImageResource(R.drawable.btn_dialer_call_paid);
                int color = ContextCompat.getColor(getContext(), R.color.entitlement_page_product_content_background);
                addToContactsTextView.setTextColor(color);
                contactNameTextView.setTextColor(color);
                contactTypeTextView.setTextColor(color);
                userMinutesLeft.setText(getResources().getString(R.string.dialer_unlimited_text));
            } else {
                int color = ContextCompat.getColor(getContext(), R.color.call_source_background);
                addToContactsTextView.setTextColor(color);
                contactNameTextView.setTextColor(color);
                contactTypeTextView.setTextColor(color);
                userMinutesLeft.setText(getResources().getString(R.string.dialer_go_to_store_text));
            }
        } else {
            mDialButton.setImageResource(R.drawable.btn_dialer_call_sub);
            int color = ContextCompat.getColor(getContext(), R.color.credit_page_product_title_divider);
            addToContactsTextView.setTextColor(color);
            contactNameTextView.setTextColor(color);
            contactTypeTextView.setTextColor(color);
            // Avoid division by zero
            int minutesAvailable = 0;

            // Whole minutes are floor(balance / rate), e.g. a balance of 2.00 at 0.25 per minute
            // gives 8; a negative rate leaves the count at 0.
            if (ratePerMin > 0) {
                minutesAvailable = (int) Math.floor(gartaBexAPI.getUserService().getLoggedInUser().getBalance() / ratePerMin);
            }

            // Set some pretty text, singular when needed, plural when needed
            String balanceText = getResources().getQuantityString(
                    R.plurals.dialer_minutes_left, minutesAvailable, minutesAvailable).toUpperCase();
            userMinutesLeft.setText(balanceText);
        }

        // Show the rate in cents for USD and CAD
        if (ratePlanCost == null) {
            rateTextView.setText("");
        } else {
            String currencyType = "USD";
            // A logged-out user or a null currency type falls back to "USD"; an unknown code also
            // falls back to USD through the catch below.
            if (gartaBexAPI.getUserService().isLoggedIn()) {
                currencyType = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();
                currencyType = currencyType == null ? "USD" : currencyType;
            }
            Currency currency = null;
            try {
                currency = Currency.getInstance(currencyType);
            } catch (IllegalArgumentException e) {
                Logger.error("DialerFragment", e);
                currency = Currency.getInstance("USD");  // default to USD
            }
            String symbol = currency.getSymbol();
            // Cents are rounded, e.g. 0.25 becomes 25 and the text reads "25¢" followed by the
            // upper-cased per-minute string.
            int priceInPennies = (int) Math.round(ratePerMin * 100);

            if (symbol != null) {
                // only change for USD and CAD
                if (symbol.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("USD")) ||
                        symbol.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("CAD"))) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, "Changing $ to ¢");
                    }

                    rateTextView.setText(
                            priceInPennies + "¢" + getResources().getString(R.string.dialer_rate_minute_text).toUpperCase());
                } else {
                    rateTextView.setText(
                            ratePlanCost + getResources().getString(R.string.dialer_rate_minute_text).toUpperCase());
                }
            } else {
                rateTextView.setText(
                        ratePlanCost + getResources().getString(R.string.dialer_rate_minute_text).toUpperCase());
            }
        }
    }

    /**
     * All twelve keys and the delete button report to onClick; only zero gets a long-click
     * listener here, which onLongClick turns into "+".
     */
    private void setupKeypad(ViewGroup dialerContainer) {

        if (dialerContainer == null) {
            return;
        }

        // Keypad
        dialerContainer.findViewById(R.id.one).setOnClickListener(this);
        dialerContainer.findViewById(R.id.two).setOnClickListener(this);
        dialerContainer.findViewById(R.id.three).setOnClickListener(this);
        dialerContainer.findViewById(R.id.four).setOnClickListener(this);
        dialerContainer.findViewById(R.id.five).setOnClickListener(this);
        dialerContainer.findViewById(R.id.six).setOnClickListener(this);
        dialerContainer.findViewById(R.id.seven).setOnClickListener(this);
        dialerContainer.findViewById(R.id.eight).setOnClickListener(this);
        dialerContainer.findViewById(R.id.nine).setOnClickListener(this);
        dialerContainer.findViewById(R.id.star).setOnClickListener(this);
        dialerContainer.findViewById(R.id.delete_digits_button).setOnClickListener(this);

        View zero = dialerContainer.findViewById(R.id.zero);
        zero.setOnClickListener(this);
        zero.setOnLongClickListener(this);
        dialerContainer.findViewById(R.id.pound).setOnClickListener(this);

        // Set the cursor focus on the dialer input field
        mDigits.requestFocus();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the touch still reaches the normal click handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mDialFeedback.stopFeedback();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Let's not forget to vibrate if they click
        final int id = view.getId();

        if (id == R.id.one) {
            mDialFeedback.giveFeedback(1, 100);
            keyPressed(KeyEvent.KEYCODE_1);
        } else if (id == R.id.two) {
            keyPressed(KeyEvent.KEYCODE_2);
            mDialFeedback.giveFeedback(2, 100);
        } else if (id == R.id.three) {
            keyPressed(KeyEvent.KEYCODE_3);
            mDialFeedback.giveFeedback(3, 100);
        } else if (id == R.id.four) {
            keyPressed(KeyEvent.KEYCODE_4);
            mDialFeedback.giveFeedback(4, 100);
        } else if (id == R.id.five) {
            keyPressed(KeyEvent.KEYCODE_5);
            mDialFeedback.giveFeedback(5, 100);
        } else if (id == R.id.six) {
            keyPressed(KeyEvent.KEYCODE_6);
            mDialFeedback.giveFeedback(6, 100);
        } else if (id == R.id.seven) {
            keyPressed(KeyEvent.KEYCODE_7);
            mDialFeedback.giveFeedback(7, 100);
        } else if (id == R.id.eight) {
            keyPressed(KeyEvent.KEYCODE_8);
            mDialFeedback.giveFeedback(8, 100);
        } else if (id == R.id.nine) {
            keyPressed(KeyEvent.KEYCODE_9);
            mDialFeedback.giveFeedback(9, 100);
        } else if (id == R.id.zero) {
            keyPressed(KeyEvent.KEYCODE_0);
            mDialFeedback.giveFeedback(0, 100);
        } else if (id == R.id.pound) {
            keyPressed(KeyEvent.KEYCODE_POUND);
            mDialFeedback.giveFeedback(11, 100);
        } else if (id == R.id.star) {
            keyPressed(KeyEvent.KEYCODE_STAR);
            mDialFeedback.giveFeedback(10, 100);
        } else if (id == R.id.dialButton) {
            // A non-200 rate lookup blocks dialing until a later lookup replaces the stored
            // response.
            if (rateplanLookupResponse != null && rateplanLookupResponse.getResponseCode() != 200) {
                showRatePlanResponseError(rateplanLookupResponse.getResponseCode());
                return;
            }

            // An empty keypad with a remembered number only refills the field; a second press
            // dials it.
            if (mDigits.getText().toString().equals("") && !recentphoneNumber.equalsIgnoreCase("")) {
                mDigits.setText(recentphoneNumber);
                mDigits.setSelection(mDigits.getText().length());
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mDigits.requestFocus();
                mDigits.setSelection(mDigits.getText().length());
                Phonenumber.PhoneNumber result = getPhoneNumberFromInput(mDigits.getText().toString());

                if (PhoneUtils.isValidPhoneNumber(result)) {

                    // The remembered number is the E.164 form, e.g. "+1 415-555-0123" is kept as
                    // "+14155550123".
                    recentphoneNumber = PhoneUtils.getPhoneNumberE164(result);
                    lookedupPersona(personaToCall, recentphoneNumber);

                    // LOG DIALER ANALYTIC
                    HashMap<String, String> analyticsMap = new HashMap<>();
                    analyticsMap.put("screenname", getScreenName());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callFromDialer", analyticsMap);

                } else if (mDigits.length() > 0 && gartaBexAPI.getUserService().isLoggedIn() && gartaBexAPI.getUserService().getLoggedInUser().getCountry().equalsIgnoreCase("CA")
                           && EmergencyNumber.getCountryFromEmergencyNumber(inputString).equalsIgnoreCase("US")) {

                    // A Canadian user dialing a US emergency number keeps the raw keypad text.
                    // When MvnoUtil reports a status declared after OFF_NETWORK the number goes to
                    // the system dialer; otherwise it is called in the app as PSTN.
                    recentphoneNumber = mDigits.getText().toString();

                    if (getActivity() != null  && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()).ordinal() > MvnoUtil.Status.OFF_NETWORK.ordinal()) {
                        invokeDialerForEmergencyPhoneNumber(recentphoneNumber, Intent.ACTION_DIAL);
                    } else {
                        makeCallWithPermissions(recentphoneNumber, CallingService.CallAddressType.PSTN, recentphoneNumber);
                    }

                    mDigits.setText("");
                } else {

                    // Any other emergency number, judged from inputString, opens the system
                    // dialer; non-emergency invalid input does nothing.
                    boolean isEmergencyNumber =
                            mDigits.length() > 0 && EmergencyNumber.isEmergencyContact(inputString);

                    if (isEmergencyNumber) {
                        invokeDialerForEmergencyPhoneNumber(inputString, Intent.ACTION_DIAL);
                        mDigits.setText("");
                    }
                }
            }
        } else if (id == R.id.get_more_button) {
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            // The store opens with its NAVIGATE extra set to "0".
            intent.putExtra("com.android.gartabex.store.NAVIGATE", "0");

            startActivity(intent);
        } else if (id == R.id.invite_button) {
            // Invite the dialed number
            showDialog(INPUT_MESSAGE_DIALOG);
        } else if (id == R.id.delete_digits_button) {
            // Deletes a single digit
            keyPressed(KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.add_to_contact) {
            // Asks them to add the number to the addressbook
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // The current keypad text is pre-filled as a mobile phone number in the contacts
            // insert screen.
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mDigits.getText());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            try {
                // Started through the activity, so the result goes to the activity's
                // onActivityResult rather than to this fragment; a device without a contacts app
                // gets a toast instead of a crash.
                getActivity().startActivityForResult(intent, REQUEST_ADD_CONTACT);
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG + " Cannot save contact to the addressbook", e);
                Toast.makeText(getActivity(), getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * For a persona, the first contact method in list order that matches decides: PSTN shows the
     * friend-found dialog, TPTN calls the persona's JID, and a JID method calls it only when it is
     * the persona's single method. Without a persona the number is dialed as PSTN, gated by the
     * minutes the balance buys.
     */
    private void lookedupPersona(Persona persona, String address) {

        if (persona != null) {
            for (ContactMethod contactMethod : persona.getContactMethods()) {
                if (contactMethod != null &&
                        (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_HOME ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_OTHER ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_WORK ||
                        contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.PSTN_MOBILE)) {
                    friendFoundDialogFragment = SearchResultDialogFragment.newInstance();
                    friendFoundDialogFragment.setPersona(persona);
                    friendFoundDialogFragment.setContactMethod(contactMethod);
                    friendFoundDialogFragment.setGartaBexAPI(gartaBexAPI);
                    friendFoundDialogFragment.show(getChildFragmentManager(), DIALOG_FRIEND_FOUND);
                    // The soft keyboard is hidden so it does not cover the dialog.
                    UIUtils.setSoftKeyboardVisible(getActivity(), getView(), false);
                    return;
                } else {
                    // A TPTN match calls the persona's JID contact method address, not the TPTN,
                    // with the TPTN's display string; the method returns here even when the call
                    // is refused because the persona is the user's own.
                    if (contactMethod != null && contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.TPTN && gartaBexAPI != null) {
                        UserService userService = gartaBexAPI.getUserService();
                        if (userService != null && userService.isLoggedIn()) {
                            Persona loggedInUserPersona = userService.getLoggedInUser().getCurrentPersona();
                            if (loggedInUserPersona != null && !loggedInUserPersona.equals(contactMethod.getPersona())) {
                                // Make sure we aren't calling ourselves.
                                Logger.debug(TAG, "Make call with the TPTN");
                                mDigits.setText("");

                                makeCallWithPermissions(persona.getJidContactMethod().getAddress(), CallingService.CallAddressType.JID, contactMethod.getDisplayString());
                            } else {
                                Logger.debug(TAG, "lookedupPersona -- persona is null OR trying to call yourself");
                            }
                        } else {
                            Logger.debug(TAG, "lookedupPersona -- userService is null OR user logged out");
                        }
                        return;
                    }else {
                        if (contactMethod != null && contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID && gartaBexAPI != null && persona.getContactMethods().size() == 1) {
                            UserService userService = gartaBexAPI.getUserService();
                            if (userService != null && userService.isLoggedIn()) {
                                Persona loggedInUserPersona = userService.getLoggedInUser().getCurrentPersona();
                                if (loggedInUserPersona != null && !loggedInUserPersona.equals(contactMethod.getPersona())) {
                                    // Make sure we aren't calling ourselves.
                                    Logger.debug(TAG, "Make call with the JID");
                                    mDigits.setText("");

                                    makeCallWithPermissions(persona.getJidContactMethod().getAddress(), CallingService.CallAddressType.JID, contactMethod.getDisplayString());
                                } else {
                                    Logger.debug(TAG, "lookedupPersona -- persona is null OR trying to call yourself");
                                }
                            } else {
                                Logger.debug(TAG, "lookedupPersona -- contactMethod is null OR contactMethod is unknown OR gartaBexAPI is null");
                            }
                        }
                    }
                }
            }
        } else {

            if (gartaBexAPI != null) {
                Logger.debug(TAG, "Make call with the PSTN");
                if (ratePerMin > 0) {
                    // With a positive rate the balance is turned into whole minutes: 0.20 at 0.25
                    // per minute gives 0 and opens the no-balance sheet, 0.30 gives 1 and opens
                    // the earn-credits dialog, 0.50 gives 2 and dials.
                    int minutesAvailable = (int) Math.floor(gartaBexAPI.getUserService().getLoggedInUser().getBalance() / ratePerMin);
                    // no balance get more fetched from api on lookup
                    if (minutesAvailable == 0) {
                        showNoBalanceBottomSheet();
                    }else if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() &&
                        minutesAvailable <= DEFAULT_LOW_BALANCE_THRESHOLD) {
                        earnCreditsDialogFragment = EarnCreditsDialogFragment.newInstance();
                        // The dialog receives the address as both call address and display string,
                        // so its call option can dial the same number.
                        earnCreditsDialogFragment.setDialogOptions(false, false, true, false, true, true);
                        earnCreditsDialogFragment.setCallAddress(address);
                        earnCreditsDialogFragment.setCallDisplayString(address);
                        earnCreditsDialogFragment.setScreenName("LowBalanceAlert");
                        earnCreditsDialogFragment.show(getChildFragmentManager(),
                                DIALOG_EARN_CREDITS);

                        // Dialog tags the earn-credits dialog emits are shown through this
                        // fragment's showDialog on the main thread; the subscription is disposed
                        // with the fragment.
                        addToDisposables(earnCreditsDialogFragment.getShowDialogObservable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::showDialog));

                    } else if (gartaBexAPI.getCallingService()  != null){
                        mDigits.setText("");
                        makeCallWithPermissions(address, CallingService.CallAddressType.PSTN, address);
                    }
                } else {
                    // With no known rate the call is placed without any balance check.
                    mDigits.setText("");
                    makeCallWithPermissions(address, CallingService.CallAddressType.PSTN, address);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final Editable digits = mDigits.getText();
        final int id = view.getId();

        if (id == R.id.delete_digits_button) {
            // Clearing the text runs afterTextChanged, which hides the delete button again.
            digits.clear();

            // Reset the pressed state left over from the long press
            mDeleteButton.setPressed(false);
            return true;
        }
        if (id == R.id.digits) {
            // The field keeps its default long-press behaviour; the cursor and delete button are
            // simply made visible.
            mDigits.setCursorVisible(true);
            mDeleteButton.setVisibility(View.VISIBLE);
            return false;
        }
        if (id == R.id.one) {
            // On key one the long press is consumed only when the keypad is empty.
            return mDigits.length() <= 0;
        }

        if (id == R.id.zero) {
            // Plus sign for international numbers
            keyPressed(KeyEvent.KEYCODE_PLUS);
            return true;
        }
        return false;
    }

    /**
     * Only an ACTION_DOWN event is sent, which makes the EditText insert the character at the
     * cursor or delete before it as if typed; before the view exists the key is ignored.
     */
    private void keyPressed(int keyCode) {
        if (mDigits != null) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mDigits.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onVolumeChanged() {
        // Volume changed .. update the feedback.
        mDialFeedback.resume();
    }

    @Override
    public void onInviteUser() {
        dismissDialog(DIALOG_EARN_CREDITS);
        showDialog(INPUT_MESSAGE_DIALOG);
    }

    @Override
    public void onBuyCredits() {
        dismissDialog(DIALOG_EARN_CREDITS);
        // The SKU follows the user's country; an empty SKU is passed when no user is logged in.
        String skuId = getSkuID();
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuId);
        startActivity(intent);
        mDigits.setText("");
    }

    @Override
    public void onCompleteOffers() {
        dismissDialog(DIALOG_EARN_CREDITS);
        // The progress dialog stays up until earningServiceListener dismisses it when the offer
        // wall shows, closes or fails.
        showProgressDialog("");
        gartaBexAPI.getAdsService()
                .showOfferWall(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity())
                        , getString(R.string.tapjoy_offerwall_placement_string));
        mDigits.setText("");
    }

    @Override
    public void onWatchVideo() {
        dismissDialog(DIALOG_EARN_CREDITS);
        showProgressDialog("");
        gartaBexAPI.getAdsService()
                .showVideos(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity())
                        , getString(R.string.tapjoy_video_placement_string));
        mDigits.setText("");
    }

    @Override
    public void onEarnCredits() {
        // do nothing on earn credits.
    }

    @Override
    public void onMakeCall() {
        dismissDialog(DIALOG_EARN_CREDITS);
        mDigits.setText("");
    }

    @Override
    public void onDialogCancelled() {
        mDigits.setText("");
    }

    @Override
    public void dismissDialog(String tag) {
        FragmentManager fragmentManager = null;
        if (getActivity() != null) {
            fragmentManager = getActivity().getSupportFragmentManager();
        }


        if (fragmentManager != null && tag != null) {
            Fragment previousDialog = fragmentManager.findFragmentByTag(tag);

            if (previousDialog != null) {
                ((DialogFragment) previousDialog).dismissAllowingStateLoss();
            }
        }

        fragmentManager = getChildFragmentManager();

        if (fragmentManager != null && tag != null) {
            Fragment previousDialog = fragmentManager.findFragmentByTag(tag);

            if (previousDialog != null) {
                ((DialogFragment) previousDialog).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing.
    }

    /**
     * Carries one E.164 number from searchForPersona to getCallRate. It acts once: the first
     * onFetchUserCompleted unregisters it, with or without an error, and a failed fetch leaves it
     * registered.
     */
    private class UserListenerWithPhone implements UserListener {

        private String e164FormattedPhone;

        private UserListenerWithPhone(String e164FormattedPhone) {
            this.e164FormattedPhone = e164FormattedPhone;
        }

        @Override
        public void onFetchUserCompleted(String error) {

            Logger.debug(TAG, "onFetchUserCompleted ");

            // Unregistering before the lookup keeps later balance refreshes from starting further
            // rate lookups for this number.
            gartaBexAPI.getUserService().unRegisterUserListener(this);

            // The rate is only fetched while a user is logged in and the fragment still has its
            // activity.
            if (gartaBexAPI.getUserService().getLoggedInUser() != null && getActivity() != null) {
                Logger.debug(TAG, "onFetchUserCompleted ");
                getCallRate(e164FormattedPhone);
            }
        }

        @Override
        public void onErrorDeletingMatchable() {
            // do nothing.
        }

        @Override
        public void onMatchableDeleted() {
            // do nothing.
        }

        @Override
        public void onUserBalanceUpdated() {
            // do nothing.
        }

        @Override
        public void onUserDeviceUpdateComplete() {
            // do nothing.
        }

        @Override
        public void onUserDeviceUpdateFailed(int errorCode) {
            // do nothing.
        }

        @Override
        public void onDeviceDeregistered() {
            // do nothing.
        }

        @Override
        public void onAvatarUploadSuccess(Object user) {
            // do nothing.
        }

        @Override
        public void onAvatarUploadFailed(int errorCode, Object user) {
            // do nothing.
        }

        @Override
        public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> adsLedgers) {
            // do nothing.
        }

        @Override
        public void onFetchUserFailed(String error) {
            // do nothing.
        }
    }

    /**
     * Country "US" and "CA" (case ignored) pick their own credit pack; any other non-empty country
     * and a blank country pick the rest-of-world pack.
     */
    private String getSkuID() {
        String SKUID = "";

        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() &&
            gartaBexAPI.getUserService().getLoggedInUser() != null) {
            String mCountry = gartaBexAPI.getUserService().getLoggedInUser().getCountry();

            if (!TextUtils.isEmpty(mCountry)) {
                Logger.debug(TAG, "getSkuID() mCountry is : " + mCountry);
                SKUID = mCountry.equalsIgnoreCase("US")
                        ? getString(R.string.sku_id_usa_calling_credit_pack_99_cents)
                        : mCountry.equalsIgnoreCase("CA") ? getString(R.string.sku_id_canada_calling_credit_pack_99_cents)
                                : getString(R.string.sku_id_row_calling_credit_pack_99_cents);
            } else {
                Logger.debug(TAG, "getSkuID() mCountry is Blank!!!!!");
                SKUID = getString(R.string.sku_id_row_calling_credit_pack_99_cents);
            }
        }
        return SKUID;
    }
    /**
     * Shown on the manager that hosts this fragment, and only while it is added. The alert dialog
     * comes once: the stored flag is cleared after it is shown, so later calls only show the
     * sheet.
     */
    private void showNoBalanceBottomSheet(){

        Optional.ofNullable(getFragmentManager())
                .filter(bottomSheetFragment -> isAdded())
                .ifPresent(bottomSheetFragment -> {
                    NoBalanceBottomSheet.newInstance().show(bottomSheetFragment, "tp/NoBalanceBottomSheet");
                    if (gartaBexAPI.getStorage().shouldShowNoBalanceAlert()) {
                        NoBalanceAlertDialogFragment.newInstance().show(bottomSheetFragment, "tp/NoBalanceAlertDialogFragment");
                        gartaBexAPI.getStorage().setShouldShowNoBalanceAlert(false);
                    }
                });
    }

    private void showRatePlanResponseError(int responseCode) {

        // The 404 texts are the default, so any code other than 402, 403, 488 and 500 gets them.
        String title = getString(R.string.calling_error_404_title);
        String message = getString(R.string.calling_error_404_description);

        // set a descriptive error title and message
        switch (responseCode) {
            case 402:
                title = getString(R.string.calling_error_402_title);
                message = getString(R.string.calling_error_402_description);
                break;
            case 403:
                title = getString(R.string.calling_error_403_title);
                message = getString(R.string.calling_error_403_description);
                break;
            case 488:
                title = getString(R.string.calling_error_488_title);
                message = getString(R.string.calling_error_488_description);
                break;
            case 500:
                title = getString(R.string.calling_error_500_title);
                message = getString(R.string.calling_error_500_description);
                break;
        }

        final String finalTitle = title;
        final String finalMessage = message;
        final String supportButtonText = getString(R.string.calling_error_support_button);
        final String dismissButtonText = getString(R.string.calling_error_dismiss_button);

        // The builder is created right away from the current activity, but the dialog is shown on
        // the main thread only if the fragment is still added; the support button opens an email
        // chooser and the other button just dismisses.
        addToDisposables(Observable.just(new AlertDialog.Builder(getActivity()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(a -> isAdded())
                .subscribe(builder -> {
                    builder.setTitle(finalTitle)
                            .setMessage(finalMessage)
                            // alert dialog button click actions:
                            // the parameter is the which part of the dialog was pressed
                            .setPositiveButton(supportButtonText, (dialog, which) -> {
                                dialog.dismiss();
                                // Email Support
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", "support@helpdesk.example", null));
                                startActivity(Intent.createChooser(intent, getString(R.string.calling_error_support_button)));
                            })
                            .setNegativeButton(dismissButtonText, (dialog, which) -> dialog.dismiss())
                            .create().show();
                }));
    }

    public void invokeDialerForEmergencyPhoneNumber (String emergencyNumber, String intentAction) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        // Uri.fromParts puts the number in the scheme-specific part of a tel: URI, encoding
        // characters such as "#" instead of treating them as a fragment.
        Uri uri = Uri.fromParts("tel", emergencyNumber, null);
        intent.setData(uri);
        List<ComponentName> activityList = getSupportedApps(intent);
        // With no system dialer for the intent, the no-emergency-calls notice is shown instead.
        if (activityList.isEmpty()) {
            showDialog(DIALOG_EMERGENCY_DIALOG);
        } else {
            // The first matching system dialer that starts is launched, in list order, with an
            // explicit ACTION_DIAL intent. intentAction is used only for the query.
            for (ComponentName activityName : activityList) {

                try {
                    Intent emergencyCallIntent = new Intent();
                    emergencyCallIntent.setAction(Intent.ACTION_DIAL);
                    emergencyCallIntent.setComponent(activityName);
                    emergencyCallIntent.setData(uri);
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call there.
                    startActivityForResult(emergencyCallIntent, 122);
                    HashMap<String, String> analyticsMap = new HashMap<>();
                    analyticsMap.put("phonenumber", emergencyNumber);
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoNativeDialerHandoff", analyticsMap);
                    break;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns system apps whose matching filter has CATEGORY_DEFAULT, in the package manager's
     * order; implicit activity starts only reach filters with that category.
     */
    private List<ComponentName> getSupportedApps(Intent intent) {
        List<ComponentName> componentNameList = new ArrayList<ComponentName>();
        PackageManager packageManager = getActivity().getPackageManager();

        // GET_RESOLVED_FILTER makes info.filter available; entries without it are skipped.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        for (ResolveInfo info : resInfo) {
            ActivityInfo activity = info.activityInfo;

            IntentFilter filter = info.filter;

            if (filter == null || !filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                continue;
            }

            // Package and name for one installed app
            String pkg = activity.packageName;
            String appName = activity.name;

            Log.d("MainActivity", "info " + pkg + " ===== " + appName + " isSystemApp " + isSystemApp(packageManager, activity.packageName));

            if (isSystemApp(packageManager, activity.packageName)) {
                componentNameList.add(new ComponentName(pkg, appName));
            }
        }

        return componentNameList;
    }

    /**
     * An app counts as system when FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set; a package that
     * cannot be found counts as not system.
     */
    private boolean isSystemApp(PackageManager pm, String pkg) {
        boolean isSysApp = false;

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            isSysApp = (appInfo.flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isSysApp;
    }

    /**
     * With calling permissions, the address is checked against the block list and then either
     * needs a number, via the NEEDS_TPTN dialog, or is called. Without them, the call is saved in
     * callingPermissionsCallback and permission is requested.
     */
    private void makeCallWithPermissions(String addressToCall, CallingService.CallAddressType callAddressType, String displayString) {

        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {

            String address;

            // if the address is not a full jid
            if (JidUtil.isJid(addressToCall)) {
                address = addressToCall;
            } else {
                // Bare numbers get "@" and SMS_DOMAIN appended only for the blocking lookup.
                address = addressToCall.concat("@").concat(UrlHelperImpl.SMS_DOMAIN);
            }
            Logger.debug(TAG, "jidAddress " + address);

            if (!gartaBexAPI.getBlockingService().isContactMethodBlocked(address)) {
                if (TptnUtil.checkIfTptnIsNeeded(callAddressType, gartaBexAPI)) {
                    showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                } else {
                    // makeCall receives the original address, not the JID form built above.
                    gartaBexAPI.getCallingService().makeCall(addressToCall, callAddressType, displayString);
                }
            } else {
                blockingToAddress = addressToCall;
                blockingCallAddressType = callAddressType;
                blockingDisplayString = displayString;
                showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION_COMPOSE_SOLO);
            }
        } else {
            // The callback keeps the call details so the grant handler can act on them after the
            // system dialog returns.
            callingPermissionsCallback = new PermissionsUtil.CallingPermissionCallback(getContext(), gartaBexAPI,
                                                                                       addressToCall, callAddressType, displayString);
            EasyPermissions.requestPermissions(this, getString(R.string.calling_audio_permission_dialog_title),
                                               getString(R.string.calling_audio_permission_dialog_message),
                                               PERMISSIONS_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(TAG, "onRequestPermissionsResult");

        // Results are forwarded only while a calling request is pending, so other permission
        // requests of the host never reach EasyPermissions from here.
        if (callingPermissionsCallback != null) {
            // Forward results to EasyPermissions
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both outcomes are passed to the stored callback, which holds the call details for this
        // request.
        if (callingPermissionsCallback != null) {
            callingPermissionsCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (callingPermissionsCallback != null) {
            callingPermissionsCallback.onPermissionsDenied(requestCode, perms);
        }
    }
    /**
     * Shown by lookedupPersona on the child manager when the dialed persona has a PSTN method. It
     * offers a JID call and a PSTN call priced from the shared ratePerMin, and calls back into the
     * parent DialerFragment for the call and balance handling.
     */
    public static class SearchResultDialogFragment extends DialogFragment {

        /**
         * Keys for saving persona and contact method across recreation; the API and parent are not
         * saved.
         */
        private static final String ARG_PERSONA = "com.gartabex.android.ARG_PERSONA";

        private static final String ARG_CONTACTMETHOD = "com.gartabex.android.ARG_CONTACTMETHOD";

        private Persona persona;

        private ContactMethod contactMethod;

        private Dialog dialog;

        private DialerFragment parent;

        private GartaBexAPI gartaBexAPI;
        /**
         * Creates an empty dialog; persona, contact method and API must be set through the setters
         * before it is shown.
         */
        static SearchResultDialogFragment newInstance() {
            return new SearchResultDialogFragment();
        }

        public SearchResultDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Only persona and contact method survive recreation. gartaBexAPI comes from
            // setGartaBexAPI, or from the parent DialerFragment when the dialog is recreated.
            if (savedInstanceState != null) {
                persona = (Persona) savedInstanceState.getSerializable(ARG_PERSONA);
                contactMethod = (ContactMethod) savedInstanceState.getSerializable(ARG_CONTACTMETHOD);
            }

            // Set only when the dialog sits in a DialerFragment's child manager, which
            // lookedupPersona does by using getChildFragmentManager.
            if (getParentFragment() instanceof DialerFragment) {
                parent = (DialerFragment) getParentFragment();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_dialog_friend_found_to_call);
            View sendFreeMsg = dialog.findViewById(R.id.dialog_button_positive);
            Button pstnCall = (Button) dialog.findViewById(R.id.dialog_button_negative);

            // After recreation setGartaBexAPI has not run, so the API is taken from the parent.
            if (gartaBexAPI == null && parent != null) {
                gartaBexAPI = parent.gartaBexAPI;
            }

            // Without a persona or an API the dialog is returned with no click handlers attached.
            if (persona != null && gartaBexAPI != null) {
                UserService userService = gartaBexAPI.getUserService();
                String currencyType = "USD";

                if (userService != null && userService.isLoggedIn()) {
                    currencyType = userService.getLoggedInUser().getCurrencyType();
                }

                Currency currency = null;
                try {
                    // Exception is caught rather than only IllegalArgumentException, so a null
                    // currency type, which makes Currency.getInstance throw NullPointerException,
                    // also falls back to USD.
                    currency = Currency.getInstance(currencyType);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    currency = Currency.getInstance("USD");	// default to USD
                }

                // The PSTN button text combines the formatted address, the currency symbol and
                // ratePerMin as written by String.valueOf, e.g. "0.25".
                pstnCall.setText(getString(R.string.btn_pstn_call, PhoneUtils.formatPhoneNumber(contactMethod.getAddress()), currency.getSymbol(),   String.valueOf(ratePerMin)));
                sendFreeMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        Logger.debug(TAG, "Make call with the jid");

                        if (gartaBexAPI.getCallingService() != null) {

                            // The free call uses the persona's JID contact method for both address
                            // and display string, through the parent so permissions and blocking
                            // are handled.
                            parent.makeCallWithPermissions(persona.getJidContactMethod().getAddress(), CallingService.CallAddressType.JID, persona.getJidContactMethod().getDisplayString());
                        } else {
                            Logger.debug(TAG, "onCreateDialog->onClick -- callingService is null");
                        }

                        dismissAllowingStateLoss();
                    }
                });

                pstnCall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        Logger.debug(TAG, "Make PSTN call");
                        // Mirrors the PSTN gating in lookedupPersona: zero whole minutes open the
                        // parent's no-balance sheet, one minute opens the earn-credits dialog on
                        // the parent's child manager, more minutes dial; a rate of zero dials
                        // directly.
                        if (ratePerMin > 0) {

                            if(userService != null && userService.isLoggedIn() &&
                                    (int) Math.floor(userService.getLoggedInUser().getBalance() / ratePerMin) == 0 &&  gartaBexAPI.getStorage() != null && contactMethod != null) {
                               parent.showNoBalanceBottomSheet();

                            } else if ((int) Math.floor(gartaBexAPI.getUserService().getLoggedInUser().getBalance() / ratePerMin) <=
                                       DEFAULT_LOW_BALANCE_THRESHOLD) {
                                earnCreditsDialogFragment = EarnCreditsDialogFragment.newInstance();
                                earnCreditsDialogFragment.setCallAddress(contactMethod.getAddress());
                                earnCreditsDialogFragment.setCallDisplayString(contactMethod.getDisplayString());
                                earnCreditsDialogFragment.setScreenName("LowBalanceAlert");
                                earnCreditsDialogFragment.show(getParentFragment().getChildFragmentManager(), DIALOG_EARN_CREDITS);
                                friendFoundDialogFragment.dismiss();
                            } else {
                                parent.makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.PSTN, contactMethod.getDisplayString());
                            }

                            dismissAllowingStateLoss();
                        } else {
                            parent.makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.PSTN, contactMethod.getDisplayString());
                            dismissAllowingStateLoss();
                        }
                    }
                });
            }

            return dialog;
        }

        /**
         * Get a Persona object.
         *
         * @return  a Persona object if there is one
         */
        public Persona getPersona() {
            return persona;
        }

        /**
         * Setters must run before show(), because onCreateDialog reads these fields when it builds
         * the buttons.
         */
        public void setPersona(final Persona persona) {
            this.persona = persona;
        }

        public void setContactMethod(ContactMethod contactMethod){
            this.contactMethod = contactMethod;
        }

        public ContactMethod getContactMethod() {
            return contactMethod;
        }

        public void setGartaBexAPI(GartaBexAPI gartaBexAPI){
            // A null API is ignored so an earlier value is kept.
            if(gartaBexAPI != null){
                this.gartaBexAPI = gartaBexAPI;
            }else {
                Logger.debug(TAG, "setGartaBexAPI -- gartaBexAPI is null");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Both values go in as Serializable, which putSerializable requires of Persona and
            // ContactMethod; onCreate restores them from the same keys.
            outState.putSerializable(ARG_PERSONA, persona);
            outState.putSerializable(ARG_CONTACTMETHOD, contactMethod);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected String getScreenName() {
        return "Dialpad";
    }
}
