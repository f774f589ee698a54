/*
 * Builds and drives the More menu screen: the account balance, the user's TPTN phone number, a
 * promotion card filled from remote config, and rows that log an analytics event and open another
 * activity or web link. onCreate registers the fragment as a user listener and an earning
 * listener, and onDestroy removes both, so callbacks only arrive in between. Earning callbacks can
 * arrive off the UI thread, so they post runnables to a main-looper handler that dismiss the
 * progress dialog and show result dialogs. Dialogs are built from string tags in onCreateDialog,
 * and their button clicks come back as integer ids to onPositiveOrNeutralClicked and
 * onNegativeClicked. The balance and number views are redrawn on resume, when the fragment becomes
 * visible, on balance updates and after a successful number customization.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.activity.ApnSettingsActivity;
import com.gartabex.android.activity.CreditSwapActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.InviteFriendsActivity;
import com.gartabex.android.activity.LearnMoreActivity;
import com.gartabex.android.activity.LogoutActivtity;
import com.gartabex.android.activity.MyNumberActivity;
import com.gartabex.android.activity.PayGardenInfoActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.activity.StoreActivity;
import com.gartabex.android.activity.UserProfileActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.EarningCreditsDialogInterface;
import com.gartabex.android.interfaces.HomeInterface;
import com.gartabex.android.interfaces.MoreFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.push.PushHelper;
import com.gartabex.android.push.RegisterForPushNotification;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.Balance;
import com.gartabex.data.Contact;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.user.UserListener;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment that is the main settings area for the users.  This houses the basic settings
 * for the application.
 */
public class MoreFragment extends BaseFragment implements View.OnClickListener, GartaBexCustomDialogFragmentInterface, HomeInterface,
        UserListener, EarningCreditsDialogInterface, EasyPermissions.PermissionCallbacks {

    /**
     * Request code handed to EasyPermissions for the phone permission request; the grant arrives
     * in onPermissionsGranted, which does not check the code.
     */
    private static final int PERMISSION_REQUEST = 1338;

    /**
     * Tag of the earn-credits dialog that onCompleteOffers and onWatchVideo dismiss before they
     * start the offer wall or the video flow.
     */
    private static final String DIALOG_EARN_CREDITS = "com.gartabex.android.fragment.DIALOG_EARN_CREDITS";

    public static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Integer representation for dialogs.
     *
     * @see com.gartabex.android.fragment.GartaBexCustomDialogFragment
     */
    private static final int ID_DIALOG_PROGRESS = 1;
    /**
     * Each id below is passed into GartaBexCustomDialogFragment.newInstance in onCreateDialog and
     * comes back in the click callbacks, where it selects the branch to run.
     */
    private static final int ID_DIALOG_TPTN_NOT_AVAILABLE = 2;
    private static final int ID_DIALOG_YOUR_TPTN = 3;
    private static final int ID_DIALOG_EARN_CREDITS = 4;
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 5;
    protected static final int ID_DIALOG_EARNING_ERROR = 6;
    protected static final int ID_DIALOG_EARNING_WATCH_MORE_VIDEOS = 8;
    protected static final int ID_DIALOG_ERROR_403 = 9;

    /**
     * Tag fragment to add.
     */
    public static String FRAGMENT_TAG = "com.gartabex.android.fragment.MoreFragment";

    /**
     * Dialog tags.
     */
    private static final String TAG_DIALOG_PROGRESS = MoreFragment.class.getSimpleName() + "TAG_DIALOG_PROGRESS";
    /**
     * Each tag below is the key onCreateDialog matches to build a dialog, and the key
     * dismissDialog uses to close it again.
     */
    private static final String TAG_DIALOG_TPTN_NOT_AVAILABLE = MoreFragment.class.getSimpleName() + "TAG_DIALOG_TPTN_NOT_AVAILABLE";
    public static final String TAG_DIALOG_YOUR_TPTN = MoreFragment.class.getSimpleName() + "TAG_DIALOG_YOUR_TPTN";
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    protected static final String TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS";
    private static final String TAG_DIALOG_ERROR_403 = InviteFriendsFragment.class.getSimpleName() + "TAG_DIALOG_ERROR_403";

    /**
     * Request token for TPTN requests.
     */
    public static final String REQUEST_TOKEN = MoreFragment.class.getSimpleName() + "TPTN_REQUEST_TOKEN";

    /**
     * Constant value for ACTIVATION_INTENT_REQUEST_CODE
     */
    public static int ACTIVATION_INTENT_REQUEST_CODE = 100;
    /**
     * Analytics event hash map
     */
    private HashMap<String, String> analyticsEventHashMap = new HashMap<>();

    /**
     * Reference to the balance text view
     */
    private TextView balanceTextView;

    /**
     * Reference to the main parent for this fragment
     */
    private MoreFragmentInterface parent;

    /**
     * Label to denote that the user can change their phone number
     */
    private TextView label_customizeNumber;
    private NestedScrollView scrollView;

    /**
     * Reference to the persona
     */
    private Persona persona;

    /**
     * Bound to the main looper, so any runnable posted here runs on the UI thread, whatever thread
     * the earning SDK callback arrived on.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private boolean isPaused = false;

    /**
     * The promotion strings start empty, so the promotion card stays hidden when no config service
     * is available or the user is missing.
     */
    private String promotionTitleValue = "";
    private String promotionBodyValue = "";
    private String promotionLinkValue = "";
    /**
     * MD5 of title + body + link, worked out in onCreateView and sent as the campaign value when
     * the card is tapped; it stays empty if hashing throws.
     */
    private String promotionCampaignValue = "";

    /**
     * Earning service callback
     */
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {

        /**
         * Called when a video doesn't load right
         * @param errorCode Reason why the error happened.
         */
        @Override
        public void onShowVideoError(EarningErrorCode errorCode) {
            // Dialogs are only shown while this fragment is visible to the user, so an error from
            // a video started elsewhere is not shown here.
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);
                // The progress dialog is dismissed through the handler, so the dismissal runs on
                // the UI thread before the error dialog below is shown.
                uiHandler.post(dismissDialogRunnable);
                if (errorCode == EarningErrorCode.NO_VIDEO) {
                    Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    // A FAILED error restarts the earning SDK before the error dialog is shown, so
                    // a later attempt can load again; the activity check keeps it from building a
                    // cookie without a context.
                    if (errorCode == EarningErrorCode.FAILED && getActivity() != null) {
                        gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), false);
                    }
                    Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        /**
         * Called when offer wall doesn't load right
         * @param errorCode Reason why the error happened.
         */
        @Override
        public void onShowOfferWallError(EarningErrorCode errorCode) {
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);
                uiHandler.post(dismissDialogRunnable);
                // NO_OFFER_WALL gets the no-inventory dialog; every other error code gets the
                // generic earning error dialog.
                if (errorCode == EarningErrorCode.NO_OFFER_WALL) {
                    Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        /**
         * Called when user dismisses the video wall.
         *
         * The dialog work is posted to the main thread through the handler.
         */
        @Override
        public void onVideoClosed() {
            Logger.debug(TAG, "isCorrectThread " + (Looper.myLooper() == Looper.getMainLooper()));
            Logger.debug(TAG, "onVideoClosed.");
            // Both runnables go through the same main-looper handler and run in the order posted,
            // so the progress dialog is gone before the watch-more-videos dialog appears.
            uiHandler.post(dismissDialogRunnable);
            uiHandler.post(dialogEarningRunnable);
        }

        @Override
        public void onVideoCredited(int credits) {
        }

        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
            // Once the video is on screen the progress dialog from onWatchVideo or the
            // watch-more-videos positive button is no longer needed.
            dismissProgressDialog();
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
            dismissProgressDialog();
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");
            // Only the progress dialog is dismissed here; unlike onVideoClosed, no follow-up
            // dialog is shown after the offer wall closes.
            uiHandler.post(dismissDialogRunnable);
        }

        @Override
        public void onGameDemoError(EarningErrorCode errorCode) {
        }

        @Override
        public void onGameDemoFinished() {
        }

        @Override
        public void onShowGameDemo() {
        }
    };

    /**
     * Runnable to dismiss the progress dialog on the main thread of execution.
     */
    private Runnable dismissDialogRunnable = new Runnable() {

        @Override
        public void run() {
            // The runnable can run after the fragment has been detached, so it checks for an
            // activity and the attached state before it touches dialogs.
            if (getActivity() != null && isAdded()) {
                dismissProgressDialog();
            }
        }
    };

    /**
     * Runnable to show the watch more videos dialog on the main thread of execution.
     */
    private Runnable dialogEarningRunnable = new Runnable() {

        @Override
        public void run() {
            // Checked when the runnable runs, not when it was posted, so a tab switch in between
            // stops the dialog.
            if (getUserVisibleHint()) {
                showDialog(TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS);
            }
        }
    };

    /**
     * Creates the more fragment
     * @return MoreFragment
     */
    public static MoreFragment newInstance() {
        // An empty argument bundle is set so getArguments() returns a bundle, not null.
        MoreFragment frag = new MoreFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is checked first, then the parent fragment; the check is against
        // ContactListInterface but the cast is to MoreFragmentInterface, so the host must
        // implement both, or the cast throws ClassCastException.
        if (activity instanceof ContactListInterface) {
            parent = (MoreFragmentInterface) activity;
        } else if (getParentFragment() instanceof ContactListInterface) {
            parent = (MoreFragmentInterface) getParentFragment();
        } else {
            throw new ClassCastException("The parent of this class has to implement the interface MessageInboxInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a user nothing is registered and the balance is not refreshed; the promotion
        // strings stay empty, so the card will be hidden.
        if (isUserMissing()) {
            return;
        }

        // The listener is registered before the balance refresh is requested, so the refresh
        // result can reach onUserBalanceUpdated.
        gartaBexAPI.getUserService().registerUserListener(this);
        gartaBexAPI.getUserService().refreshUserBalance();

        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);

        // Remote config is read once per fragment creation; later config changes show up only
        // after the fragment is created again.
        if (gartaBexAPI.getFirebaseConfigService() != null) {
            promotionTitleValue = gartaBexAPI.getFirebaseConfigService().getMoreMenuPromotionTitle();
            promotionBodyValue = gartaBexAPI.getFirebaseConfigService().getMoreMenuPromotionBody();
            promotionLinkValue = gartaBexAPI.getFirebaseConfigService().getMoreMenuPromotionLink();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(TAG, "setUserVisibleHint " + isVisibleToUser);
        // This hint can change before the view exists; refreshUi checks getView() and does nothing
        // in that case.
        if (isVisibleToUser) {
            refreshUi();
        }
    }

    private void refreshUi() {
        // Redraws the TPTN number block and the balance from the current user; it can be called
        // any number of times.
        if (getView() != null) {
            View moreGartabexNumberContainer = getView().findViewById(R.id.more_gartabex_number_container);
            if (moreGartabexNumberContainer != null) {
                refreshTptnViews(moreGartabexNumberContainer);
            }
            setupBalance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        // With no user the bare layout is returned without click listeners, and balanceTextView
        // stays null, so setupBalance never writes to it.
        if (isUserMissing()) {
            return v;
        }

        scrollView = (NestedScrollView) v.findViewById(R.id.scroll_view);

        v.findViewById(R.id.more_settings).setOnClickListener(this);
        v.findViewById(R.id.more_my_profile).setOnClickListener(this);

        View buyCredits = v.findViewById(R.id.more_buy_credits);
        // Buy credits, credit swap and free rows are made visible no matter what the layout sets
        // by default.
        buyCredits.setVisibility(View.VISIBLE);
        buyCredits.setOnClickListener(this);

        View creditSwap = v.findViewById(R.id.more_credit_swap);
        creditSwap.setVisibility(View.VISIBLE);
        creditSwap.setOnClickListener(this);

        View free = v.findViewById(R.id.more_free);
        free.setVisibility(View.VISIBLE);
        free.setOnClickListener(this);

        balanceTextView = (TextView) v.findViewById(R.id.more_balance);
        View moreEarnCredits = v.findViewById(R.id.more_earn_credits);

        // The earn-credits row is shown and clickable only with an activity and an MVNO status
        // other than NO_DATA; otherwise it is removed from the layout.
        if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
            TextView earnCreditsDetailsText = (TextView) v.findViewById(R.id.earn_credits_details_text);
            earnCreditsDetailsText.setText(getString(R.string.free_text));
            moreEarnCredits.setOnClickListener(this);
        } else {
            moreEarnCredits.setVisibility(View.GONE);
        }

        v.findViewById(R.id.more_search).setOnClickListener(this);
        v.findViewById(R.id.more_support).setOnClickListener(this);
        v.findViewById(R.id.more_gartabex_number_container).setOnClickListener(this);

        TextView promotionTitle = (TextView) v.findViewById(R.id.more_menu_promotion_title);
        promotionTitle.setText(promotionTitleValue);
        TextView promotionBody = (TextView) v.findViewById(R.id.more_menu_promotion_body);
        promotionBody.setText(promotionBodyValue);
        View promotionCard = v.findViewById(R.id.more_menu_promotion_card);
        // Three cases: title and body both empty hides the card; text but no link shows it but
        // leaves it unclickable; text and a link make it clickable. Example: title "Sale", body
        // "", link "" shows a card that ignores taps.
        if (Util.isEmpty(promotionTitleValue) && Util.isEmpty(promotionBodyValue)) {
            promotionCard.setVisibility(View.GONE);
        } else if (Util.isEmpty(promotionLinkValue)) {
            promotionCard.setVisibility(View.VISIBLE);
        } else {
            try {
                // The hash covers all three strings, so changing any one of them gives a new
                // campaign value.
                promotionCampaignValue = Util.md5Hash(promotionTitleValue + promotionBodyValue + promotionLinkValue);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            Logger.debug(TAG, "Promotion Campaign Value = " + promotionCampaignValue);
            promotionCard.setVisibility(View.VISIBLE);
            promotionCard.setOnClickListener(this);
        }

        v.findViewById(R.id.more_learn_more).setOnClickListener(this);
        v.findViewById(R.id.more_pay_garden).setOnClickListener(this);
        v.findViewById(R.id.sign_out_settings).setOnClickListener(this);
        // The map is shared by every analytics event from this screen, so every event carries
        // screenname; keys added later in onClick also stay for all following events.
        analyticsEventHashMap.put("screenname", "More");

        /**
         * Set up GartaBex Go options
         */
        LinearLayout mvnoOptionsLayout = (LinearLayout) v.findViewById(R.id.gartabex_go_active_settings);
        // With the MVNO entitlement the layout still ends up hidden, but it gets a click listener
        // and the elapsed icon is shown when the status is INACTIVE; without the entitlement it is
        // only hidden.
        if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().getLoggedInUser() != null) {
            if (EntitlementUtil.hasMVNOEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), false)) {
                mvnoOptionsLayout.setVisibility(View.GONE);
                mvnoOptionsLayout.setOnClickListener(this);

                if (MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.INACTIVE) {
                    ImageView inactiveOptionImageView = (ImageView) mvnoOptionsLayout.findViewById(R.id.gartabex_go_elapsed_imageView);
                    inactiveOptionImageView.setVisibility(View.VISIBLE);
                }
            } else {
                mvnoOptionsLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Set up the GartaBex Go activation entry. It stays hidden; the click listener is only
         * set for logged in users without the MVNO entitlement.
         */
        View gartabexGoActivate = v.findViewById(R.id.more_gartabex_go_activate);
        // Every branch hides the activation entry; only the one for a logged-in user without the
        // entitlement also attaches the click listener.
        if (gartaBexAPI.getFirebaseConfigService() != null && gartaBexAPI.getFirebaseConfigService().isNPGoActivationEnabled()) {
            if (gartaBexAPI.getUserService() != null) {
                User user = gartaBexAPI.getUserService().getLoggedInUser();
                if (user != null) {
                    if (!EntitlementUtil.hasMVNOEntitlement(user, false)) {
                        gartabexGoActivate.setVisibility(View.GONE);
                        gartabexGoActivate.setOnClickListener(this);
                    } else {
                        gartabexGoActivate.setVisibility(View.GONE);
                        gartabexGoActivate.setOnClickListener(null);
                    }
                } else {
                    gartabexGoActivate.setVisibility(View.GONE);
                    gartabexGoActivate.setOnClickListener(null);
                }
            }
        } else {
            gartabexGoActivate.setVisibility(View.GONE);
            gartabexGoActivate.setOnClickListener(null);
        }

        return v;
    }

    private void showBannerAd(String deeplinkUrl) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // refreshUi already calls setupBalance when the view exists, so the balance is written
            // twice here.
            refreshUi();
            setupBalance();
        }
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onpause");
        isPaused = true;
    }

    /**
     * Renders the balance as currency symbol plus two decimals. Example: currency "USD" and
     * balance 3.5 give "$3.50" in a US locale; a null currency falls back to USD, and a code
     * Currency.getInstance rejects with IllegalArgumentException also falls back to USD.
     */
    private void setupBalance() {
        if (balanceTextView != null) {
            User loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();

            if (loggedInUser == null) {
                balanceTextView.setText("");
            } else {
                String currencyString = "USD";

                if (gartaBexAPI.getUserService().isLoggedIn()) {
                    // The user is fetched again here instead of reusing loggedInUser, so the
                    // currency and the balance come from separate getLoggedInUser calls.
                    currencyString = gartaBexAPI.getUserService().getLoggedInUser().getCurrencyType();

                    if (currencyString == null) {
                        currencyString = "USD";
                    }
                }

                Currency currency;
                try {
                    currency = Currency.getInstance(currencyString);
                } catch (IllegalArgumentException e) {
                    Logger.error("DialerFragment", e);
                    currency = Currency.getInstance("USD");
                }
                Logger.debug("MORETAB", "currencyString " + currency.getSymbol() + "");
                // String.format uses the default locale, so the decimal mark follows the device
                // locale, e.g. "3,50" in a locale that uses a comma.
                String balanceText = currency.getSymbol() + String.format("%.2f", loggedInUser.getBalance());
                balanceTextView.setText(balanceText);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Each case logs an analytics event where needed and then opens the target screen; ids not
        // listed fall to the default case and do nothing.
        switch (v.getId()) {

            case R.id.more_free:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreMakeItFreeTapped", analyticsEventHashMap);
                Intent freeIntent = new Intent(getActivity(), InviteFriendsActivity.class);
                startActivity(freeIntent);
                break;

            case R.id.more_buy_credits:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("morePayAsYouGoTapped", analyticsEventHashMap);
                Intent storeIntent = new Intent(getActivity(), StoreActivity.class);
                // Both store extras are fixed values that StoreActivity reads; their meaning is
                // defined in StoreActivity.
                storeIntent.putExtra("com.android.gartabex.store.REFRESH", false);
                storeIntent.putExtra("com.android.gartabex.store.NAVIGATE", "0");
                startActivity(storeIntent);
                break;

            case R.id.more_credit_swap:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreCreditSwapTapped", analyticsEventHashMap);
                startActivity(new Intent(getActivity(), CreditSwapActivity.class));
                break;
            case R.id.more_settings:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreSettingsTap", analyticsEventHashMap);
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;

            case R.id.more_my_profile:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreMyProfileTap", analyticsEventHashMap);
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
                break;

            case R.id.more_gartabex_number_container:
                // When logged in, the number-change count is added to the shared map as a Double
                // string, e.g. 1 gives "1.0", and stays in the map for later events.
                if (gartaBexAPI.getUserService().isLoggedIn()) {
                    User user = gartaBexAPI.getUserService().getLoggedInUser();
                    analyticsEventHashMap.put("numtnchanges", Double.toString(user.getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED)));
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreGetNumberTap", analyticsEventHashMap);
                // No valid TPTN sends the user to CustomizeNumberActivity to get one; with a TPTN,
                // MyNumberActivity shows the current number.
                Tptn tptn = getTptnFromPersona();
                if (tptn == null) {
                    // We dont have valid TPTN
                    startActivity(new Intent(getActivity(), CustomizeNumberActivity.class));
                } else {
                    // Show the current TPTN
                    startActivity(new Intent(getActivity(), MyNumberActivity.class));
                }
                break;

            case R.id.more_pay_garden:
                // Same MVNO gate as the earn-credits row: NO_DATA or no activity shows a toast
                // instead of opening the gift card screen.
                if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreGiftCardExchangeTap", analyticsEventHashMap);
                    startActivity(new Intent(getActivity(), PayGardenInfoActivity.class));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.mvno_message_paygarden_disabled), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.more_learn_more:
                startActivity(new Intent(getActivity(), LearnMoreActivity.class));
                break;

            case R.id.more_earn_credits:
                if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                        // The earning SDK is started first, then the value 0 is pushed to the
                        // relay; the relay does not replay, so only subscribers already attached
                        // to getMenuItemTabChangeObservable receive it.
                        gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), false);
                        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreEarnCreditButtonTapped", analyticsEventHashMap);
                        menuItemChangeTabObservable.accept(0);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
                    }
                break;

            case R.id.more_support:
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreSupportTap", analyticsEventHashMap);

                Intent supportIntent = new Intent(Intent.ACTION_VIEW);
                // The support link comes from remote config; an ActivityNotFoundException, raised
                // when no app can view the link, is logged and the tap does nothing more.
                supportIntent.setData(Uri.parse(gartaBexAPI.getFirebaseConfigService().getWebLinkSupport()));
                try {
                    startActivity(supportIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, e);
                }
                break;

            case R.id.sign_out_settings:
                Intent signoutIntent = new Intent(getActivity(), LogoutActivtity.class);
                startActivity(signoutIntent);
                break;

            case R.id.more_gartabex_go_activate:
                if (getActivity() != null) {
                    Logger.debug(TAG, "redeem MvnoUtil.hasMvnoSim(getActivity()): " + MvnoUtil.hasMvnoSim(getActivity()));
                    Logger.debug(TAG, "redeem MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()): " +
                            MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()));
                }
                // Phone permissions must be held before the MVNO navigation runs; if missing, they
                // are requested, and navigation resumes in onPermissionsGranted.
                if (EasyPermissions.hasPermissions(getContext(), PermissionsUtil.PHONE_PERMISSIONS)) {
                    navigateToNextMvnoScreen();
                } else {
                    EasyPermissions.requestPermissions(this, null, PERMISSION_REQUEST, PermissionsUtil.PHONE_PERMISSIONS);
                }
                break;

            case R.id.more_menu_promotion_card:
                // The campaign hash worked out in onCreateView is added to the shared analytics
                // map and stays there for later events.
                analyticsEventHashMap.put("campaign", promotionCampaignValue);
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("moreMenuPromotionTapped", analyticsEventHashMap);

                Intent promotionIntent = new Intent(Intent.ACTION_VIEW);
                // promotionLinkValue is known to be non-empty here, because the card only gets
                // this click listener when a link exists.
                promotionIntent.setData(Uri.parse(promotionLinkValue));
                try {
                    startActivity(promotionIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, e);
                }
                break;

            default:
                break;
        }
    }

    private void navigateToNextMvnoScreen() {
        // Only a device that holds an MVNO SIM and has PROSPECTIVE status logs the activation
        // event; every other case only writes a debug log.
        if (getActivity() != null && MvnoUtil.hasMvnoSim(getActivity()) &&
                MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.PROSPECTIVE) {
            Logger.debug(TAG, "redeem starting GartabexGoSimActivateActivity.");
            HashMap<String, String> mvnoAnalyticsParams = new HashMap<>();
            if (getActivity() != null) {
                TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getSystemService can return null here; without a TelephonyManager the event is
                // logged with an empty parameter map.
                if (manager != null) {
                    // The SIM state is added first, and then populateMvnoAnalyticsParameters
                    // returns the map that replaces this one.
                    mvnoAnalyticsParams.put("simstatus",
                            MvnoUtil.getAnalyticsSimStatusString(manager.getSimState()));
                    // Populate analytics params map
                    mvnoAnalyticsParams = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(), mvnoAnalyticsParams);
                }
            }
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoActivateServiceTap", mvnoAnalyticsParams);
        } else {
            Logger.debug(TAG, "redeem starting GartabexGoIntroActivity.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "redeem MoreFragment onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        // For the activation request only RESULT_OK does anything; any other result for that code
        // is dropped and not passed to super.
        if (requestCode == ACTIVATION_INTENT_REQUEST_CODE) {
            // Result from SIM activation
            // Show APN settings screen after SIM is activated.
            if (resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "redeem Received a successful sim activation response so lets show ApnSettingsActivity.");
                Intent apnSettingsIntent = new Intent(getActivity(), ApnSettingsActivity.class);
                startActivity(apnSettingsIntent);
            }
        } else if (requestCode == CustomizeNumberActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // when the user is coming back from customNumber activity.
            if (getActivity() != null && getView() != null) {
                // This branch is taken only for CustomizeNumberActivity.REQUEST_CODE with RESULT_OK. The same code
                // is passed when opening CustomizeNumberActivity from the number-needed dialog, so
                // both places must change together. Other results for that code go to super.
                View moreGartabexNumberContainer = getView().findViewById(R.id.more_gartabex_number_container);
                refreshTptnViews(moreGartabexNumberContainer);
            }
        } else {
            // Every request code not handled above goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {

        // Each known tag builds its dialog with the id that later selects the click branch; any
        // other tag goes to super.
        if (TAG_DIALOG_PROGRESS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_PROGRESS, null, false, true);
        } else if (TAG_DIALOG_TPTN_NOT_AVAILABLE.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_TPTN_NOT_AVAILABLE, getString(R.string.more_tptn_allocation_failed), null,
                    getString(R.string.more_cancel), getString(R.string.more_try_again));
        } else if (TAG_DIALOG_YOUR_TPTN.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_YOUR_TPTN, getString(R.string.my_tptn_body_voice_enable), getString(R.string.my_tptn_title),
                    getString(R.string.maybe_later_button), getString(R.string.tell_friend));
        } else if (TAG_DIALOG_EARNING_NO_INVENTORY.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_EARNING_NO_INVENTORY, getString(R.string.earning_no_inventory_message),
                    getString(R.string.earning_error_dialog_title_text), getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_ERROR.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_EARNING_ERROR, getString(R.string.earning_error_message),
                    getString(R.string.earning_error_dialog_title_text), getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_EARNING_WATCH_MORE_VIDEOS, getString(R.string.watch_more_videos_dialog_message),
                    getString(R.string.watch_more_videos_dialog_title),
                    getString(R.string.watch_more_videos_dialog_negative_button_text),
                    getString(R.string.watch_more_videos_dialog_positive_button_text), false);
        } else if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(tag)) {
            // The literal id 111751 and the NEEDS_TPTN_DIALOG tag also appear in
            // onPositiveOrNeutralClicked and onNegativeClicked, so all three places must match.
            return GartaBexCustomDialogFragment.newInstance(
                    111751, getString(R.string.complete_action_number_needed),
                    getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }

        return super.onCreateDialog(tag);
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment gartaBexCustomDialogFragment) {
    }

    /**
     * Gets the valid TPTN of the logged in user if the current persona has one, else null.
     *
     * @return {@link Tptn}
     */
    private Tptn getTptnFromPersona() {
        // Returns null unless a user is logged in, is not null and has a current persona with a
        // TPTN; otherwise it returns whatever GeneralUtil.getValidNPTNFromUser gives for that
        // user.
        Tptn tptn = null;

        if (gartaBexAPI.getUserService().isLoggedIn()) {
            User user = gartaBexAPI.getUserService().getLoggedInUser();
            if (user != null) {
                if (user.getCurrentPersona().hasTptn()) {
                    tptn = GeneralUtil.getValidNPTNFromUser(user);
                }
            }
        }
        return tptn;
    }

    /**
     * Refreshes the TPTN views, what to display and what to hide.
     */
    private void refreshTptnViews(View numberTPTNContainer) {

        // Without a user service, or when no one is logged in, the number views are left exactly
        // as they were.
        if (gartaBexAPI.getUserService() == null) {
            return;
        }

        if (gartaBexAPI.getUserService().isLoggedIn()) {
            // Also caches the current persona and the customize label in fields; both are replaced
            // on every refresh.
            persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();

            label_customizeNumber = (TextView) numberTPTNContainer.findViewById(R.id.lbl_customize);

            final Tptn userTptn = getTptnFromPersona();
            if (userTptn != null) {
                numberTPTNContainer.findViewById(R.id.more_gartabex_number_header).setVisibility(View.VISIBLE);
                TextView numberTxt = (TextView) numberTPTNContainer.findViewById(R.id.more_gartabex_number);
                // The raw number goes to PhoneUtils for display, while the long-click copy below
                // uses the unformatted number.
                String formattedTptnPhoneNumber = PhoneUtils.formatPhoneNumber(userTptn.getPhoneNumber());
                numberTxt.setText(formattedTptnPhoneNumber);

                String userLocale = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
                double numberOfChangesAllowed = gartaBexAPI.getFirebaseConfigService().getMaxNptnChangeForLocale(userLocale);
                // The customize label shows while the number of changes used is below the
                // per-country limit from remote config. Example: a limit of 2 with 1 change used
                // shows it; 2 used hides it.
                if (gartaBexAPI.getUserService().getLoggedInUser().getBalanceForType(Balance.BalanceType.NUM_NPTN_CHANGED) < numberOfChangesAllowed) {
                    label_customizeNumber.setVisibility(View.VISIBLE);
                } else {
                    label_customizeNumber.setVisibility(View.GONE);
                }

                /**
                 * In the case that we have a valid TPTN, stop the progress dialog and
                 * let a long click copy the number to the clipboard.
                 */
                numberTPTNContainer.setClickable(false);
                // A progress dialog still open from an earlier number request is closed once a
                // valid TPTN is shown.
                dismissDialog(TAG_DIALOG_PROGRESS);
                // findViewById on a view matches the view itself, so both listeners land on the
                // same container, and setOnClickListener makes it clickable again, so taps still
                // reach onClick.
                numberTPTNContainer.findViewById(R.id.more_gartabex_number_container).setOnClickListener(this);
                numberTPTNContainer.findViewById(R.id.more_gartabex_number_container).setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        if (getActivity() != null) {
                            try {
                                final ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                // The label "tptn" is the clip description; the copied text is the
                                // unformatted phone number.
                                final ClipData clipData = ClipData.newPlainText("tptn", userTptn.getPhoneNumber());
                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(getActivity(), getResources().getString(R.string.copied_tptn), Toast.LENGTH_SHORT).show();
                                return true;
                            } catch (SecurityException ex){
                                // A SecurityException from the clipboard is logged and false is
                                // returned, so the long click is not consumed; false is also
                                // returned when the fragment has no activity.
                                Logger.error(TAG, ex);
                                return false;
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    public Observable<Integer> getMenuItemTabChangeObservable() {
        return this.menuItemChangeTabObservable;
    }

    /**
     * A PublishRelay never signals completion or errors, and keeps no values for subscribers that
     * attach later.
     */
    private PublishRelay<Integer> menuItemChangeTabObservable = PublishRelay.create();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are removed in onDestroy, matching onCreate, so the services stop calling
        // into a destroyed fragment.
        gartaBexAPI.getUserService().unRegisterUserListener(this);
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
        // Passing null removes every pending runnable, so none of the dismiss or watch-more-videos
        // runnables run after destroy.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialogFragment, int id) {
        // Try again on the allocation-failed dialog swaps it for the number-needed dialog, whose
        // positive button opens CustomizeNumberActivity.
        if (ID_DIALOG_TPTN_NOT_AVAILABLE == id) {
            dismissDialog(TAG_DIALOG_TPTN_NOT_AVAILABLE);
            showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        } else if (ID_DIALOG_YOUR_TPTN == id) {
            dismissDialog(TAG_DIALOG_YOUR_TPTN);
            // getActivity() is called without a null check, so this branch expects the fragment to
            // be attached when the button is clicked.
            Intent i = new Intent(getActivity().getApplicationContext(), InviteFriendsActivity.class);
            i.putExtra("com.gartabex.android.INCENTIVIZE", false);
            i.putExtra("com.gartabex.android.INVITATION_TYPE", "posttptnacquisition");
            startActivity(i);
        } else if (ID_DIALOG_ERROR_403 == id) {
            // Send email to support
            Intent supportIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
            // A chooser is used so the user picks the mail app, and the support button text titles
            // it.
            startActivity(Intent.createChooser(supportIntent, getString(R.string.calling_error_support_button)));
        } else if (ID_DIALOG_EARNING_WATCH_MORE_VIDEOS == id) {
            // The progress dialog stays up until an earning callback dismisses it: onShowVideo,
            // onVideoClosed or one of the error callbacks.
            showProgressDialog("");
            gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()), getString(R.string.tapjoy_video_placement_string));
        } else if (id == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            // The request code passed here is the one onActivityResult checks to redraw the number
            // views.
            CustomizeNumberActivity.startActivityForResult(getActivity(), CustomizeNumberActivity.REQUEST_CODE);
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialogFragment, int id) {
        if (ID_DIALOG_TPTN_NOT_AVAILABLE == id) {
            dismissDialog(TAG_DIALOG_TPTN_NOT_AVAILABLE);
        } else if (ID_DIALOG_YOUR_TPTN == id) {
            dismissDialog(TAG_DIALOG_YOUR_TPTN);
        } else if (ID_DIALOG_ERROR_403 == id) {
            dismissDialog(TAG_DIALOG_ERROR_403);
        } else if (ID_DIALOG_EARNING_WATCH_MORE_VIDEOS == id) {
            // Declining more videos closes both the prompt and any progress dialog still showing.
            dismissDialog(TAG_DIALOG_EARNING_WATCH_MORE_VIDEOS);
            dismissProgressDialog();
        } else if (id == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        }
    }

    @Override
    public void onContactUpdated(Contact contact) {
        super.onContactUpdated(contact);
    }

    @Override
    public void onUserBalanceUpdated() {

        // Redraws the balance text; before onCreateView, or when the view was built without a
        // user, balanceTextView is null and this does nothing.
        setupBalance();
    }

    /**
     * Registers the device again after it has been deregistered: updates the device with the
     * stored FCM token, or registers for FCM push notifications when there is no token.
     */
    @Override
    public void onDeviceDeregistered() {
        // A stored token is reused through updateDevice; without one, push registration starts
        // from scratch on a background thread.
        if (!TextUtils.isEmpty(gartaBexAPI.getStorage().getFcmPushToken())) {
            if (getActivity() != null) {
                gartaBexAPI.getUserService().updateDevice(gartaBexAPI.getUserService().getLoggedInUser(),
                        GeneralUtil.getAppNetworkId(getActivity()), GeneralUtil.getAppVersion(getActivity()),
                        GeneralUtil.getAppVersionName(getActivity()), gartaBexAPI.getStorage().getFcmPushToken(), PushHelper.getPushType(),
                        PushHelper.getCurrentPlatform(), Build.VERSION.RELEASE);
            }
        } else {
            if (getActivity() != null) {
                // The fragment is mapped to its context on the io scheduler, and a null context
                // from a detached fragment is filtered out, so registration then has no context to
                // run with; errors are only printed.
                addToDisposables(Observable.just(this)
                        .observeOn(Schedulers.io())
                        .map(host -> getContext())
                        .filter(Lambdas::notNull)
                        .subscribe(RegisterForPushNotification::registerForFcmPushNotification, Throwable::printStackTrace));
            }
        }

    }

    @Override
    public void onInviteUser() {

    }

    @Override
    public void onUserDeviceUpdateComplete() {
        // nothing for the moment.
    }

    @Override
    public void onUserDeviceUpdateFailed(int failureStatus) {
        // nothing for the moment.
    }

    @Override
    public void onFetchUserCompleted(String requestToken) {
        // nothing for the moment.
    }

    @Override
    public void onFetchUserFailed(String requestToken) {
        //nothing for the moment.
    }

    @Override
    public void onMatchableDeleted() {
        // nothing for the moment.
    }

    @Override
    public void onErrorDeletingMatchable() {
        // nothing for the moment.
    }

    @Override
    public void onAvatarUploadFailed(int failureStatus, Object tag) {
        // nothing for the moment.
    }

    @Override
    public void onAvatarUploadSuccess(Object tag) {
        // nothing for the moment.
    }

    @Override
    public void onMakeCall() {

    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment dialogFragment, int id) {

    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabDeselected() {
    }

    @Override
    public void onDialogCancelled() {

    }

    @Override
    public void onBuyCredits() {

    }

    @Override
    public void onEarnCredits() {

    }

    @Override
    public void onCompleteOffers() {
        // Closes the earn-credits dialog and shows a progress dialog, which onShowOfferWall or an
        // offer wall error callback later dismisses.
        dismissDialog(DIALOG_EARN_CREDITS);
        showProgressDialog("");
        gartaBexAPI.getAdsService().showOfferWall(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()),
                getString(R.string.tapjoy_offerwall_placement_string));
    }

    @Override
    public void onWatchVideo() {
        // Same sequence as onCompleteOffers, but for videos; onShowVideo or onShowVideoError
        // closes the progress dialog.
        dismissDialog(DIALOG_EARN_CREDITS);
        showProgressDialog("");
        gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getActivity().getApplicationContext(), getActivity()),
                getString(R.string.tapjoy_video_placement_string));
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> balanceLedger) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions only invokes onPermissionsGranted or onPermissionsDenied when the raw
        // result is forwarded to it here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Any granted request resumes the MVNO flow, because PERMISSION_REQUEST is the only code
        // this fragment requests.
        navigateToNextMvnoScreen();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }
}
