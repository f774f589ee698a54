/*
 * Drives a mobile-plan menu screen: it shows the user's data balance and plan actions, and turns
 * taps into screens, web pages, dialogs and analytics events. onCreateView sets a custom action
 * bar, inflates the layout, binds views and registers this fragment with the Mvno service;
 * onDestroy unregisters it. Each onResume checks the plan status and shows either a restart card
 * or the balance and add-line cards, and setDataBalance flags a balance below 1.00. Balance
 * results come back through onFetchDataBalanceCompleted, and dialogs are created from tags in
 * onCreateDialog and dismissed by tag in the button callbacks.
 */
package com.gartabex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.ApnSettingsActivity;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.util.DateUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.mvno.MvnoListener;
import com.gartabex.util.EntitlementUtil;

import java.util.HashMap;

public class GartabexGoMainMenuFragment extends BaseFragment implements View.OnClickListener , MvnoListener{
    public static String TAG = GartabexGoMainMenuFragment.class.getName();
    /**
     * setDataBalance compares the stored balance against this with a strict less-than, so 0.99
     * counts as low and 1.00 does not.
     */
    private static final double LOW_BALANCE_THRESHOLD = 1.00;
    private ImageButton btnInfo;
    private View menuPhoneSetup;
    private View menuAddCredit;
    private View menuManageAccount;
    private View menuGetHelp;
    private View menuLearnMore;
    private CardView cardDataBalance;
    private CardView cardAddData;
    private CardView cardAddLine;
    private TextView textDataBalance;
    private TextView textLastRefreshed;
    private TextView actionBarTextView;
    private TextView textLowBalanceNotice;
    private ActionBar actionBar;
    private View gartabexGoMenuView;
    private ImageView btnRefresh;
    private CardView cardRestart;
    private ImageView seperator;
    private static final String TAG_DIALOG_INFO  = GartabexGoMainMenuFragment.class.getPackage() + "TAG_DIALOG_INFO";
    /**
     * Request codes checked by onPositiveOrNeutralClicked; this one and ID_TAG_DIALOG_BUY_CREDITS
     * must stay distinct or one dialog's button would run the other's branch.
     */
    private static final int ID_TAG_DIALOG_INFO  = 1;
    /** The buy-credits dialog the add-credit item shows; its get-credits button opens the credits store. */
    private static final String TAG_DIALOG_BUY_CREDITS = GartabexGoMainMenuFragment.class.getName() + "TAG_DIALOG_BUY_CREDITS";
    private static final int ID_TAG_DIALOG_BUY_CREDITS = 2;


    /**
     * Takes no arguments bundle; all shown state is loaded later in onCreateView and onResume.
     */
    public static GartabexGoMainMenuFragment newInstance(){
        return new GartabexGoMainMenuFragment();
    }

    /**
     * The action bar is configured before the layout is inflated. Registering with the Mvno
     * service is what routes balance results to onFetchDataBalanceCompleted, and it must be paired
     * with the unregister in onDestroy.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setActionBar();
        gartabexGoMenuView = inflater.inflate(R.layout.fragment_nextplusgo_menu, container, false);
        bindUiElements(gartabexGoMenuView);
        gartaBexAPI.getMvnoService().registerMvnoListener(this);
        return gartabexGoMenuView;
    }

    /**
     * Unregisters after super so the service stops calling back into a fragment that is being
     * destroyed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        gartaBexAPI.getMvnoService().unRegisterMvnoListener(this);
    }

    /**
     * The casts fix what the layout must hold. The menu rows must be LinearLayouts, and
     * btn_refresh must be an ImageButton because onFetchDataBalanceCompleted casts the same id to
     * ImageButton, although it is stored here as an ImageView.
     */
    private void bindUiElements(View view) {
        this.cardDataBalance = (CardView) view.findViewById(R.id.card_data_balance);
        this.btnRefresh = (ImageView) view.findViewById(R.id.btn_refresh);
        this.btnInfo = (ImageButton) view.findViewById(R.id.btn_info);
        this.textDataBalance = (TextView) view.findViewById(R.id.label_data_balance);
        this.textLastRefreshed = (TextView) view.findViewById(R.id.label_last_updated);
        this.textLowBalanceNotice = (TextView) view.findViewById(R.id.label_low_balance_notice);
        this.cardAddData = (CardView) view.findViewById(R.id.card_add_data);
        this.cardAddLine = (CardView) view.findViewById(R.id.card_add_line);
        this.cardRestart = (CardView)view.findViewById(R.id.card_restart);
        this.menuPhoneSetup = (LinearLayout) view.findViewById(R.id.menu_phone_setup);
        this.menuAddCredit = (LinearLayout) view.findViewById(R.id.menu_add_credit);
        this.menuManageAccount = (LinearLayout) view.findViewById(R.id.menu_manage);
        this.menuGetHelp = (LinearLayout) view.findViewById(R.id.menu_help);
        this.menuLearnMore = (LinearLayout) view.findViewById(R.id.menu_about);
        this.seperator = (ImageView)view.findViewById(R.id.seperator);

        // All ten views share onClick, which tells them apart by view id, so a new tappable view
        // needs a case there.
        this.btnRefresh.setOnClickListener(this);
        this.btnInfo.setOnClickListener(this);
        this.cardAddData.setOnClickListener(this);
        this.cardAddLine.setOnClickListener(this);
        this.cardRestart.setOnClickListener(this);
        this.menuPhoneSetup.setOnClickListener(this);
        this.menuAddCredit.setOnClickListener(this);
        this.menuManageAccount.setOnClickListener(this);
        this.menuGetHelp.setOnClickListener(this);
        this.menuLearnMore.setOnClickListener(this);

    }

    /**
     * Re-checking on every resume refreshes the cards after the user comes back from a started
     * activity or web page.
     */
    @Override
    public void onResume(){
        super.onResume();
        checkGartabexGOState();
    }

    /**
     * With no user service or no logged-in user nothing is changed, so the cards keep the
     * visibility the layout gives them.
     */
    void checkGartabexGOState(){
        if(gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().getLoggedInUser() != null) {
            // Any status other than INACTIVE is treated as an active plan.
            if (MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.INACTIVE) {
                this.cardRestart.setVisibility(View.VISIBLE);
                this.cardAddData.setVisibility(View.GONE);
                this.cardAddLine.setVisibility(View.GONE);
                this.cardDataBalance.setVisibility(View.GONE);
                this.seperator.setVisibility(View.GONE);

            } else {
                // Add-data is hidden here so that setDataBalance alone decides whether it appears.
                this.cardRestart.setVisibility(View.GONE);
                this.cardAddData.setVisibility(View.GONE);
                this.cardAddLine.setVisibility(View.VISIBLE);
                this.cardDataBalance.setVisibility(View.VISIBLE);
                this.seperator.setVisibility(View.VISIBLE);

                setDataBalance();
            }
        }
    }
    /**
     * The low-balance test reads the balance from storage, while the shown text and timestamp come
     * from the Mvno service. For example, a stored 0.50 shows the notice and the add-data card and
     * colours the text red-style, while 2.00 hides both.
     */
    void setDataBalance(){
        if (gartaBexAPI.getStorage().getDataBalance() < LOW_BALANCE_THRESHOLD) {
            this.textLowBalanceNotice.setVisibility(View.VISIBLE);
            this.cardAddData.setVisibility(View.VISIBLE);
            this.textDataBalance.setTextColor(getResources().getColor(R.color.first_record_voicenote));
        } else {
            this.textLowBalanceNotice.setVisibility(View.GONE);
            this.cardAddData.setVisibility(View.GONE);
            int[] attrs = {R.attr.inboxTitleUnread};
            // For a normal balance the colour comes from the theme attribute inboxTitleUnread,
            // falling back to next_plus_text_color when the theme does not define it; the
            // TypedArray is recycled once the colour is read.
            TypedArray ta = getActivity().obtainStyledAttributes(attrs);
            int currentMessage = ta.getColor(0, getResources().getColor(R.color.next_plus_text_color));
            this.textDataBalance.setTextColor(currentMessage);
            ta.recycle();
        }
        this.textDataBalance.setText(String.format(getString(R.string.npgo_menu_data_used), gartaBexAPI.getMvnoService().getDataBalance()));
        // The last-update line formats the service's balance timestamp through
        // DateUtil.getChatHistoryDate.
        this.textLastRefreshed.setText(String.format(getString(R.string.npgo_menu_last_update), DateUtil.getChatHistoryDate(getActivity(), gartaBexAPI.getMvnoService().getTimeStampDataBalance())));
    }

    /**
     * The host activity is cast to both AppCompatActivity and BaseActivity, so this fragment only
     * works inside an activity that is both. The default title is replaced by a single-line custom
     * view.
     */
    private void setActionBar() {
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        this.actionBar = activity.getSupportActionBar();
        View v = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        android.support.v7.app.ActionBar.LayoutParams p = new android.support.v7.app.ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);

        this.actionBar.setCustomView(v, p);
        this.actionBarTextView = (TextView) v.findViewById(R.id.actionbar_title);
        this.actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setElevation(0);
        this.actionBarTextView.setText(getText(R.string.nextplusgo));
        // Tapping the title acts as an up button, navigating to the activity's declared parent.
        this.actionBarTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A fresh property map per tap, so no analytics values carry over between events.
        HashMap<String,String> props = new HashMap<String, String>();
        switch (id){
            case R.id.btn_refresh:
                // The rotation runs until onFetchDataBalanceCompleted cancels it when the refresh
                // result arrives.
                this.btnRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation));
                gartaBexAPI.getMvnoService().refreshUserDataBalance();
                break;
            case R.id.menu_phone_setup:
                Intent intent = new Intent(getActivity(), ApnSettingsActivity.class);
                startActivity(intent);
                // When the fragment is detached, the event is still logged, but with an empty
                // property map.
                if (getActivity() != null) {
                    // The screen name depends on the logged-in user's entitlement rather than on
                    // the card state, so it can read as expired even on this screen.
                    props.put("screenname", EntitlementUtil.hasMVNOEntitlement(gartaBexAPI.getUserService().getLoggedInUser(),true) ? "ActiveGartabexGoView" : "ExpiredGartabexGoView");
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    // SIM and plan status are added only when a TelephonyManager is available.
                    // populateMvnoAnalyticsParameters returns the map that replaces props, so
                    // later puts would go into the returned map.
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoPhoneSetupTap", props);
                break;
            case R.id.menu_add_credit:
                // Only opens the buy-credits dialog; what its button does is decided in
                // onPositiveOrNeutralClicked.
                showDialog(TAG_DIALOG_BUY_CREDITS);
                if (getActivity() != null) {
                    props.put("screenname", EntitlementUtil.hasMVNOEntitlement(gartaBexAPI.getUserService().getLoggedInUser(),true) ? "ActiveGartabexGoView" : "ExpiredGartabexGoView");
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoAddDataOrCreditsTap", props);
                break;
            case R.id.menu_manage:
                // The URL comes from remote config, so an empty or changed value changes the
                // destination without a code change.
                displayWebPageInChrome(gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountManageAccountUrl());
                if (getActivity() != null) {
                    props.put("screenname", EntitlementUtil.hasMVNOEntitlement(gartaBexAPI.getUserService().getLoggedInUser(),true) ? "ActiveGartabexGoView" : "ExpiredGartabexGoView");
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoManageAccountTap", props);
                break;
            case R.id.menu_help:
                // Unlike the Chrome branches, this shows the page through displayMvnoWebPage with
                // a title string.
                displayMvnoWebPage(R.string.npgo_menu_get_help_title, gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountGetHelpUrl());
                if (getActivity() != null) {
                    props.put("screenname", EntitlementUtil.hasMVNOEntitlement(gartaBexAPI.getUserService().getLoggedInUser(),true) ? "ActiveGartabexGoView" : "ExpiredGartabexGoView");
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoGetHelpTap", props);
                break;
            case R.id.menu_about:
                // This branch logs no analytics event.
                displayMvnoWebPage(R.string.npgo_menu_learn_more_body, gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountLearnMoreUrl());
                break;
            case R.id.card_add_data:
                displayWebPageInChrome(gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountAddDataUrl());
                // Screen name is fixed here because checkGartabexGOState shows this card only when
                // the status is not INACTIVE.
                props.put("screenname", "ActiveGartabexGoView");
                if (getActivity() != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoAddDataTap", props);
                break;
            case R.id.card_add_line:
                displayWebPageInChrome(gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountAddLineUrl());
                props.put("screenname", "ActiveGartabexGoView");
                if (getActivity() != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoAddLineTap", props);
                break;
            case R.id.card_restart:
                displayWebPageInChrome(gartaBexAPI.getFirebaseConfigService().getMvnoManageAccountRestartUrl());
                // The screen name is fixed as expired because checkGartabexGOState shows the
                // restart card only for the INACTIVE status.
                props.put("screenname", "ExpiredGartabexGoView");
                if(getActivity() != null) {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        props.put("simstatus", MvnoUtil.getAnalyticsSimStatusString(telephonyManager.getSimState()));
                        props.put("mvnostatus", MvnoUtil.getAnalyticsMvnoStatusString(getActivity(), gartaBexAPI));
                        props = MvnoUtil.populateMvnoAnalyticsParameters(getActivity(),props);
                    }
                }
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoRestartGartabexGoTap", props);
                break;
            case R.id.btn_info:
                // The info dialog is built in onCreateDialog from this tag and logs no event.
                showDialog(TAG_DIALOG_INFO);
                break;

        }
    }

    /**
     * Called by the Mvno service after a balance fetch, including fetches started by the refresh
     * button.
     */
    @Override
    public void onFetchDataBalanceCompleted() {
        // The refresh icon's rotation is cancelled only while the view exists, and it is looked up
        // again by id because the field may belong to an older view.
        if(getView() != null) {
            ImageButton refreshButton = (ImageButton) getView().findViewById(R.id.btn_refresh);
            Animation animation = refreshButton.getAnimation();
            if (animation != null) {
                animation.cancel();
                refreshButton.setAnimation(null);
            }
        }
        // Needs a logged-in user and an attached activity, since setDataBalance uses getResources
        // and getActivity. runOnUiThread ensures the text and colour updates happen on the main
        // thread whatever thread delivers the callback.
        if(this.gartaBexAPI.getUserService().getLoggedInUser() != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setDataBalance();
                }
            });
        }
    }
    /**
     * Maps the two local tags to their dialogs and passes any other tag to the base class. The
     * info dialog receives ID_TAG_DIALOG_INFO and the buy-credits dialog receives
     * ID_TAG_DIALOG_BUY_CREDITS, and these come back as requestCode.
     */
    @Override
    protected DialogFragment onCreateDialog(final String dialogTag) {
        if(TAG_DIALOG_INFO.equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(
                    ID_TAG_DIALOG_INFO, getString(R.string.npgo_dialog_text), getString(R.string.npgo_dialog_title), getString(R.string.btn_ok));
        }
        if (TAG_DIALOG_BUY_CREDITS.equals(dialogTag)) {
            return MvnoBuyCreditsFragment.newInstance(ID_TAG_DIALOG_BUY_CREDITS);
        }
        return super.onCreateDialog(dialogTag);
    }
    /**
     * Dismisses by the dialog's own tag, so it works for either dialog without checking
     * requestCode.
     */
    @Override
    public void onNegativeClicked(final GartaBexCustomDialogFragment npCustomDialogFragment, final int requestCode) {
        dismissDialog(npCustomDialogFragment.getTag());
    }

    @Override
    public void onPositiveOrNeutralClicked(final GartaBexCustomDialogFragment npCustomDialogFragment, final int requestCode) {
        switch (requestCode) {
            case ID_TAG_DIALOG_INFO:
                dismissDialog(TAG_DIALOG_INFO);
                break;
            case ID_TAG_DIALOG_BUY_CREDITS:
                dismissDialog(TAG_DIALOG_BUY_CREDITS);
                displayWebPageInChrome("np://buycredits");
                break;
            default:
                super.onPositiveOrNeutralClicked(npCustomDialogFragment, requestCode);
        }
    }

}
