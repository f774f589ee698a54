/*
 * Runs the app's home screen: a five-page ViewPager (top-up, marketplace, communications,
 * contacts, more) under a sliding tab strip, plus a floating action button that can expand into
 * compose and group-message buttons. onCreate builds the pager first, then picks the starting page
 * from the GARTABEX_INT_NAVIGATE extra or from saved state, then runs handleLogin, which may
 * launch the invite overlay or show upgrade dialogs. After that it themes the tab strip and wires
 * the action buttons, in an order those steps depend on. Page changes and the communication
 * fragment's inner tab changes drive the button icon, analytics screen events and the
 * contacts-service update delay. Rx subscriptions share one CompositeDisposable that onDestroy
 * disposes, and dialogs are built by id in getDialogById and report back through the
 * dialog-interface callbacks.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.communication.CommunicationTabFragment;
import com.gartabex.android.configuration.FirebaseConfigServiceImpl;
import com.gartabex.android.fragment.ContactsFragment;
import com.gartabex.android.fragment.GroupTypeChooserFragment;
import com.gartabex.android.fragment.MoreFragment;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.fragment.RateFragmentDialog;
import com.gartabex.android.fragment.RecaptchaFragmentDialog;
import com.gartabex.android.fragment.TopUpFragments;
import com.gartabex.android.interfaces.CallHistoryInterface;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.FavoritesInterface;
import com.gartabex.android.interfaces.MessageInboxInterface;
import com.gartabex.android.interfaces.MoreFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.TopUpInterface;
import com.gartabex.android.marketplace.MarketplaceFragment;
import com.gartabex.android.push.RegisterForPushNotification;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.FontableTextView;
import com.gartabex.android.view.SlidingTabLayout;
import com.gartabex.android.view.SlidingTabStrip;
import com.gartabex.android.view.SmartFragmentStatePagerAdapter;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Lambdas;
import com.gartabex.util.Logger;
import com.pushspring.sdk.PushSpring;
import com.pushspring.sdk.ServiceAgreementAcceptanceListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the tab fragments through the interfaces it implements: fragments reach the shared action
 * mode and the floating button through them, and custom dialogs report clicks and cancels back
 * through onPositiveOrNeutralClicked, onNegativeClicked and onCancel.
 */
public class HomeActivity  extends BaseConnectingActivity
        implements ContactListInterface, CallHistoryInterface, FavoritesInterface,
        MessageInboxInterface, GartaBexCustomDialogFragmentInterface,
        ContactsListener, MoreFragmentInterface,
        View.OnClickListener, ServiceAgreementAcceptanceListener {


    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "HomeActivity";
    /**
     * Saved-state key under which isInviteOverLayShown survives rotation and process restore.
     */
    private static final String ARG_IS_OVERLAY_SHOWN = "com.android.gartabex.ARG_IS_OVERALY_SHOWN";

    /**
     * Saved-state key for the pager's current page index, written in onSaveInstanceState and read
     * back in setPagerDefaultLocation.
     */
    private static final String CURRENT_INDEX_TAB = "com.android.gartabex.CURRENT_INDEX_TAB";

    /**
     * Intent extra whose presence, not its value, makes the contacts page open on favorites, both
     * in PagerAdapter.getItem and in onNewIntent.
     */
    public static String GARTABEX_IS_FAVORITES = "com.android.gartabex.GARTABEX_IS_FAVORITES";
    public static final String BUNDLE_INIT_EARNING = "com.android.gartabex.INTENT_REFRESH_MESSAGES";

    /**
     * Boolean intent extra; when true, the activity clicks the main floating button once setup is
     * done, so the current tab's button action runs at launch.
     */
    public static final String INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER =
            "com.android.gartabex.NEXPLUS_SHOW_CONVERSATION_CHOOSER";
    /**
     * Saved-state key under which onSaveInstanceState stores isEarningInit.
     */
    public static final String INTENT_REFRESH_MESSAGES = "com.android.gartabex.INTENT_REFRESH_MESSAGES";
    /**
     * Int extra naming the page to open; TAB_CONVERSATIONS and TAB_CALLS are mapped onto the
     * communications page with the matching inner tab.
     */
    public static final String GARTABEX_INT_NAVIGATE = "com.android.gartabex.NAVIGATE";

    /**
     * to prevent infinite loop, the apps displays only one overlay
     */
    private boolean isInviteOverLayShown = false;

    /**
     * Static, so it is shared by every HomeActivity instance; fragments set it through
     * setActionMode, and each page change finishes it so a selection cannot carry over to another
     * page.
     */
    public static ActionMode actionMode;

    /**
     * Boolean extra asking for the invite overlay after login; the same string is also the
     * fragment tag handleLogin checks before showing it.
     */
    public static final String ASK_FOR_INVITE_FRIEND = "com.android.gartabex.INVITE_FRIENDS";

    /**
     * Rate-us prompt is never offered once it has been shown this many times.
     */
    private static final int RATE_US_MAX_IMPRESSIONS = 3;
    /**
     * Successful messages needed before the rate-us prompt can show.
     */
    private static final int RATE_US_MESSAGE_FREQUENCY = 10;
    /**
     * Successful calls needed before the rate-us prompt can show; getDialogById also compares
     * against it to pick the logging key.
     */
    private static final int RATE_US_CALLING_FREQUENCY = 5;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the shortest gap allowed between two rate-us prompts.
     */
    private static final long RATE_US_DELTA = 1000 * 60 * 60 * 24;

    /**
     * Page indices; they must match the positions in PagerAdapter.getItem and the order of the tab
     * views, which recoverMerchantTabBadge and showMarketplaceTabBadge find by child index.
     */
    public static final int TAB_TOP_UP = 0;
    public static final int TAB_MARKETPLACE = 1;
    public static final int TAB_COMMUNICATIONS = 2;
    public static final int TAB_CONTACTS = 3;
    public static final int TAB_MORE = 4;

    /**
     * navigation value that opens the conversations tab of the communications page
     */
    public static final int TAB_CONVERSATIONS = 1;

    /**
     * navigation value that opens the calls tab of the communications page
     */
    public static final int TAB_CALLS = TAB_COMMUNICATIONS;


    /**
     * Main-thread handler used to defer top-up tab callbacks and activity-result handling until
     * the current callback has returned.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned in setSlidingTab; its child at index 0 is the SlidingTabStrip that holds one view
     * per tab.
     */
    SlidingTabLayout mSlidingTabLayout = null;

    public static final String INTENT_WAS_MIGRATED = "com.android.gartabex.WAS_MIGRATED";
    public static final String INTENT_WAS_REGISTRATION = "com.android.gartabex.INTETN_WAS_REGISTRATION";
    /**
     * Used as a dialog id for getDialogById and getFragmentDialogTag, not as a request code.
     */
    public static final int IMPORT_CONTACTS_DIALOG_ID = 1337;
    /**
     * Request code for the invite overlay; its result runs the find-friends and verification
     * branch of onActivityResult.
     */
    public static final int INVITE_FRIENDS_REQUEST_CODE = 1338;
    public static final int RECAPTCHA_REQUEST_CODE = 1339;
    public static final int GROUPS_REQUEST_CODE = 1340;
    /**
     * Request code for the post-registration number screen started by handleLogin.
     */
    public static final int GET_NUMBER_REQUEST_CODE = 1341;

    /**
     * Fragment tag for the import-contacts dialog, returned by getFragmentDialogTag.
     */
    private static final String IMPORT_CONTACTS_DIALOG_TAG = "com.android.gartabex.IMPORT_CONTACTS_DIALOG";

    /**
     * Written to saved state under INTENT_REFRESH_MESSAGES in onSaveInstanceState.
     */
    private boolean isEarningInit = false;

    /**
     * Dialog ids built by getDialogById; any id not listed there falls through to the superclass.
     */
    protected static final int ID_DIALOG_SUGGEST_UPGRADE = 1;

    private static final int ID_DIALOG_RECAPTCHA = 9;
    protected static final int ID_DIALOG_FORCE_UPGRADE = 2;
    protected static final int ID_DIALOG_RATE_US = 3;

    protected static final int ID_FULL_MIGRATION = 4;
    protected static final int ID_MIGRATION_APP_TO_APP = 5;
    protected static final int ID_MIGRATION_APP_TO_GROUP = 6;

    /**
     * Dialog tags; only the rate-us, import-contacts and recaptcha ids map to a tag in
     * getFragmentDialogTag, and every other dialog is shown with an empty tag.
     */
    protected static final String TAG_DIALOG_SUGGEST_UPGRADE = HomeActivity.class.getSimpleName() + "TAG_DIALOG_SUGGEST_UPGRADE";
    protected static final String TAG_DIALOG_FORCE_UPGRADE = HomeActivity.class.getSimpleName() + "TAG_DIALOG_FORCE_UPGRADE";
    protected static final String TAG_DIALOG_RATE_US = HomeActivity.class.getSimpleName() + "TAG_DIALOG_RATE_US";
    protected static final String TAG_FULL_MIGRATION = HomeActivity.class.getSimpleName() + "TAG_FULL_MIGRATION";
    protected static final String TAG_MIGRATION_APP_TO_APP = HomeActivity.class.getSimpleName() + "MIGRATION_APP_TO_APP";
    protected static final String TAG_MIGRATION_APP_TO_GROUP = HomeActivity.class.getSimpleName() + "MIGRATION_APP_TO_GROUP ";
    private static final String TAG_DIALOG_RECAPTCHA = HomeActivity.class.getSimpleName() + "TAG_DIALOG_RECAPTCHA";

    /**
     * Loaded in bindUIElements and played by animateFAB to open and close the compose menu.
     */
    private Animation fab_open_animation;
    private Animation fab_close_animation;
    private Animation fab_rotate_forward_animation;
    private Animation fab_rotate_backward_animation;
    /**
     * Mini buttons revealed when the main button opens the menu on the conversations inner tab;
     * they stay non-clickable while the menu is closed.
     */
    private FloatingActionButton composeMessageFloatingActionButton;
    private FloatingActionButton composeGroupMessageFloatingActionButton;
    private TextView composeMessageLabelTextView;
    private TextView composeGroupMMSLabelTextView;
    /**
     * Backdrop behind the open menu; tapping it closes the menu, and onResume hides it whenever
     * the menu is closed.
     */
    private View fabBackGround;
    private Animation fab_fade_in_animation;
    private Animation fab_fade_out_animation;
    /**
     * Menu state toggled only by animateFAB; onBackPressed reads it to close the menu instead of
     * leaving, and onDestroy resets it.
     */
    private Boolean isFabOpen = false;
    /**
     * Created lazily by addToDisposables and disposed in onDestroy, which ends the
     * push-registration, More-tab and inner-tab subscriptions.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Holds the most recent inner-tab subscription; each one is also added to compositeDisposable,
     * so replacing this field does not end the earlier one.
     */
    private Disposable fabObserver;
    /**
     * Badge view inside the top-up tab, looked up lazily by recoverMerchantTabBadge because the
     * tab views only exist after the strip is bound to the pager.
     */
    private FontableTextView merchantTabBadge;



    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Launch HomeActivity and show the given tab
     *
     * @param context  context used to start the activity
     * @param navigate tab to navigate to
     */
    public static void startActivity(Context context, int navigate) {
        Intent homeLaunchIntent = new Intent(context, HomeActivity.class);

        homeLaunchIntent.putExtra(GARTABEX_INT_NAVIGATE, navigate);
        // Clears the back stack, so on back press you will leave the app from whichever activity you start HomeActivity from
        homeLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeLaunchIntent);
    }

    /**
     * Created in setupViewPager; getRegisteredFragment on it returns null for pages not yet
     * instantiated, which is why callers wrap it in Optional or null checks.
     */
    PagerAdapter pagerAdapter;
    FloatingActionButton floatingActionButton;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set theme before onCreate()
        setAppTheme();

        super.onCreate(savedInstanceState);
        if(isRelogNeeded()) {
            return;
        }

        setContentView(R.layout.activity_home);
        setWindowContentOverlayCompat();

        //inject pagerAdapter and set to pager
        pager = setupViewPager();
        // Keeps up to two pages on each side alive, so with the default page at index 2 all five
        // pages, 0 to 4, stay attached.
        pager.setOffscreenPageLimit(2);

        //setting action bars for fragments
        setupActionBar(pager);

        //init the pager (avoid init 2 times when rotate)
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(GARTABEX_INT_NAVIGATE)) {
            // Missing or non-int extras read as 0, the top-up page.
            int navigate = getIntent().getIntExtra(GARTABEX_INT_NAVIGATE, 0);

            // Example: navigate 1 opens communications on inner tab 0, and navigate 2 with calling
            // enabled opens it on inner tab 1; navigate 2 with calling disabled just selects page
            // 2 and leaves the inner tab alone.
            if(navigate == TAB_CONVERSATIONS || (GartaBexApplication.isCallingEnabled && navigate == TAB_CALLS)) {
                int currentTab = navigate == TAB_CONVERSATIONS ? 0 : 1;

                // The communication fragment may not be registered yet this early; Optional then
                // skips the inner-tab change.
                Optional.ofNullable((CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS))
                        .ifPresent(fragment -> fragment.setCurrentTab(currentTab));

                navigate = TAB_COMMUNICATIONS;
            }

            pager.setCurrentItem(navigate);
        } else {
            // This path also restores isInviteOverLayShown, and it must run before handleLogin
            // reads that flag. When the launch intent carries GARTABEX_INT_NAVIGATE, the saved
            // flag is not restored.
            setPagerDefaultLocation(savedInstanceState);
        }
        // Runs after the starting page is chosen because it may move the pager to communications
        // behind the invite overlay, and it reads isInviteOverLayShown, which
        // setPagerDefaultLocation restores.
        handleLogin();

        // Needs pager already set, since setSlidingTab binds the tab strip to it.
        setSlidingTab();

        bindUIElements();

        setFloatingActionButton();

        if(getIntent() != null) {
            // Missing extra reads as false, so ordinary launches never auto-click.
            boolean showChooser = getIntent().getBooleanExtra(INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER, false);
            Logger.debug(TAG, "showChooser " + showChooser);
            if(showChooser) {
                // The extra is reset on the activity's own intent so a later onCreate with the
                // same intent, such as after rotation, does not click again.
                getIntent().putExtra(INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER, false);
                // Runs the main button's click listener for the page selected above, for example
                // opening the compose menu on conversations.
                floatingActionButton.performClick();
            }
        }

        // Paired with unregisterContactsListener in onDestroy.
        gartaBexAPI.getContactsService().registerContactsListener(this);

        // observeOn(Schedulers.io()) moves the subscriber, and so the push registration call, off
        // the main thread; the disposable is kept so onDestroy can end it.
        addToDisposables(Observable.just(this).observeOn(Schedulers.io())
                .subscribe(RegisterForPushNotification::registerForFcmPushNotification));
    }


    /**
     * Shows "1" on the top-up tab when TopUpFragments.shouldDisplayStreak says so, and clears it
     * otherwise; both paths first try to look the badge view up if it is not cached yet. Nothing
     * happens when the API or its storage is null.
     */
    private void setTabBarBadge() {
        if (gartaBexAPI != null && gartaBexAPI.getStorage() != null) {
            if (TopUpFragments.shouldDisplayStreak(gartaBexAPI, false)) {
                if (merchantTabBadge == null) {
                    Logger.debug(TAG, "merchantTabBadge null");
                    recoverMerchantTabBadge();
                    if (merchantTabBadge != null) {
                        merchantTabBadge.setText("1");
                        merchantTabBadge.setVisibility(View.VISIBLE);
                    }
                } else {
                    Logger.debug(TAG, "merchantTabBadge not null");
                    merchantTabBadge.setText("1");
                    merchantTabBadge.setVisibility(View.VISIBLE);
                }
            } else {
                if (merchantTabBadge == null) {
                    recoverMerchantTabBadge();
                }
                clearTabBarBadge();
            }
        }
    }

    /**
     * Finds the badge by walking the tab layout: child 0 is the strip, its child at TAB_TOP_UP is
     * the top-up tab view, and the badge is that view's tab_badge. The cache stays null if either
     * level is missing.
     */
    private void recoverMerchantTabBadge() {
        SlidingTabStrip strip = (SlidingTabStrip) mSlidingTabLayout.getChildAt(0);
        if (strip != null) {
            View badge = strip.getChildAt(TAB_TOP_UP);
            if (badge != null) {
                merchantTabBadge = (FontableTextView) badge.findViewById(R.id.tab_badge);
            }
        }
    }

    /**
     * Looks up the marketplace tab's badge the same way but without caching it; the single-space
     * text makes the badge a bare marker with no count.
     */
    final void showMarketplaceTabBadge(boolean show) {
        Optional.ofNullable((SlidingTabStrip) mSlidingTabLayout.getChildAt(0))
                .map(strip -> strip.getChildAt(TAB_MARKETPLACE))
                .filter(Lambdas::notNull)
                .map(tabContainer -> (FontableTextView) tabContainer.findViewById(R.id.tab_badge))
                .ifPresent(badge -> {
                    badge.setText(" ");
                    badge.setVisibility(show ? View.VISIBLE : View.GONE);
                });
    }

    /**
     * Called once from onCreate, before setFloatingActionButton, which needs fabBackGround and the
     * loaded animations.
     */
    private void bindUIElements() {

        fabBackGround = findViewById(R.id.fab_background);
        fabBackGround.setClickable(false);

        fab_open_animation = AnimationUtils.loadAnimation(this,R.anim.fab_open);
        fab_close_animation = AnimationUtils.loadAnimation(this,R.anim.fab_close);
        fab_rotate_forward_animation = AnimationUtils.loadAnimation(this,R.anim.fab_rotate_forward);
        fab_rotate_backward_animation = AnimationUtils.loadAnimation(this,R.anim.fab_rotate_backward);
        fab_fade_in_animation = AnimationUtils.loadAnimation(this,R.anim.fab_background_fade_in);
        fab_fade_out_animation = AnimationUtils.loadAnimation(this,R.anim.fab_background_fade_out);

        composeGroupMMSLabelTextView = (TextView) findViewById(R.id.group_mms_label_textview);
        composeMessageLabelTextView = (TextView) findViewById(R.id.compose_message_label_textview);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG,"onBackPressed()");
        if(isFabOpen) {
            animateFAB();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Themes and binds the tab strip: the indicator uses the stored button color string, and the
     * background color and per-tab drawables come from the first theme key that matches the stored
     * theme ignoring case, with the default set used when none match. Color.parseColor throws
     * IllegalArgumentException if the stored color string is not a valid color.
     */
    private void setSlidingTab() {
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);

        // Sets the layout to be used for tab item view
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, R.id.tab_imageView);
        mSlidingTabLayout.setDistributeEvenly(true);

        // Sets the tab strip indicator color
        mSlidingTabLayout.setSelectedIndicatorColors(Color.parseColor(gartaBexAPI.getStorage().getCurrentFABColor()));

        int colorResource;
        int topUpTabResource;
        int marketplaceTabResource;
        int callTabResource;
        int contactTabResource;
        int moreTabResource;
        if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_eclipse))) {
            colorResource = R.color.black_actionbar_color;
            topUpTabResource = R.drawable.tab_fun_black;
            marketplaceTabResource = R.drawable.tab_marketplace_dark;
            callTabResource = R.drawable.tab_calls_dark;
            contactTabResource = R.drawable.tab_contacts_dark;
            moreTabResource = R.drawable.tab_more_dark;
        }
        else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_truconnect))) {
            colorResource = R.color.truconnect_theme_primary_color;
            topUpTabResource = R.drawable.tab_fun_truconnect;
            marketplaceTabResource = R.drawable.tab_marketplace_truconnect;
            callTabResource = R.drawable.tab_calls_truconnect;
            contactTabResource = R.drawable.tab_contacts_truconnect;
            moreTabResource = R.drawable.tab_more_truconnect;
        }
        else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_textplus))) {
            colorResource = R.color.classic_actionbar_color;
            topUpTabResource = R.drawable.tab_fun_blue;
            marketplaceTabResource = R.drawable.tab_marketplace_blue;
            callTabResource = R.drawable.tab_calls_blue;
            contactTabResource = R.drawable.tab_contacts_blue;
            moreTabResource = R.drawable.tab_more_blue;
        }
        else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_halloween))) {
            colorResource = R.color.halloween_actionbar_color;
            topUpTabResource = R.drawable.tab_fun_halloween;
            marketplaceTabResource = R.drawable.tab_marketplace_blue;
            callTabResource = R.drawable.tab_calls_halloween;
            contactTabResource = R.drawable.tab_contacts_halloween;
            moreTabResource = R.drawable.tab_more_blue;
        }
        else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_winter))) {
            colorResource = R.color.winter_theme_primary_light;
            topUpTabResource = R.drawable.tab_fun_holiday;
            marketplaceTabResource = R.drawable.tab_marketplace_holiday;
            callTabResource = R.drawable.tab_calls_holiday;
            contactTabResource = R.drawable.tab_contacts_holiday;
            moreTabResource = R.drawable.tab_more_holiday;
        }
        else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_valentine))) {
            colorResource = R.color.valentine_theme_primary_light;
            topUpTabResource = R.drawable.tab_fun_valentine;
            marketplaceTabResource = R.drawable.tab_marketplace_valentine;
            callTabResource = R.drawable.tab_calls_valentine;
            contactTabResource = R.drawable.tab_contacts_valentine;
            moreTabResource = R.drawable.tab_more_valentine;
        }
        else {
            colorResource = R.color.next_plus_color;
            topUpTabResource = R.drawable.tab_fun;
            marketplaceTabResource = R.drawable.tab_marketplace;
            callTabResource = R.drawable.tab_calls;
            contactTabResource = R.drawable.tab_contacts;
            moreTabResource = R.drawable.tab_more;
        }

        // Each tab's drawable is registered under its page index before setViewPager binds the
        // strip to the pager.
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(colorResource));
        mSlidingTabLayout.setContentDescription(TAB_TOP_UP,getResources().getDrawable(topUpTabResource));
        mSlidingTabLayout.setContentDescription(TAB_MARKETPLACE, getResources().getDrawable((marketplaceTabResource)));

        if(GartaBexApplication.isCallingEnabled) {
            mSlidingTabLayout.setContentDescription(TAB_COMMUNICATIONS, getResources().getDrawable(callTabResource));
        }
        mSlidingTabLayout.setContentDescription(TAB_COMMUNICATIONS, getResources().getDrawable(callTabResource));
        mSlidingTabLayout.setContentDescription(TAB_CONTACTS, getResources().getDrawable(contactTabResource));
        mSlidingTabLayout.setContentDescription(TAB_MORE, getResources().getDrawable(moreTabResource));

        mSlidingTabLayout.setViewPager(pager);

        // Attached to the tab layout rather than directly to the pager, so page events reach this
        // listener through SlidingTabLayout.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Hides the soft keyboard while scrolling to any registered page except contacts;
                // unregistered pages are ignored.
                final Fragment fragment = pagerAdapter.getRegisteredFragment(position);
                if(fragment != null && !(fragment instanceof ContactsFragment)) {
                    UIUtils.setSoftKeyboardVisible(getBaseContext(), mSlidingTabLayout, false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Ends any contextual selection so it cannot carry over to another page.
                if(actionMode != null) {
                    actionMode.finish();
                }

                // Change drawable button
                if(floatingActionButton != null) {
                    setDrawableActionButton(position);
                }

                // Visiting the marketplace clears the persisted badge flag first, so onResume will
                // not show the badge again, and then hides it.
                if(position == TAB_MARKETPLACE) {
                    Optional.ofNullable(gartaBexAPI)
                            .map(GartaBexAPI::getStorage)
                            .filter(StorageWrapper::shouldShowMarketplaceBadge)
                            .ifPresent(storage -> {
                                storage.setShouldShowMarketplaceBadge(false);
                                showMarketplaceTabBadge(false);
                            });
                }

                Optional.ofNullable(pagerAdapter.getRegisteredFragment(position))
                        .ifPresent(fragment -> {
                            // Sets how often the contacts service refreshes: 0 on the calls inner
                            // tab (1) and on contacts, 300000f on every other page; the
                            // conversations inner tab (0) keeps its previous value.
                            if(fragment instanceof CommunicationTabFragment) {
                                CommunicationTabFragment communicationFragment = (CommunicationTabFragment) fragment;
                                if (communicationFragment.getCurrentTab() == 1) {
                                    gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0f);
                                } else if (communicationFragment.getCurrentTab() == 0) {
                                    // The migration flag is consumed before any dialog shows, so
                                    // the notice appears at most once. Both app-to-app and
                                    // app-to-group give the full notice, one alone gives its own
                                    // notice, and neither gives none.
                                    if (gartaBexAPI.getStorage().isMigration()) {
                                        gartaBexAPI.getStorage().saveMigration(false);

                                        boolean isAppToApp = gartaBexAPI.getStorage().isAppToAppMigration();
                                        boolean isAppToGroup = gartaBexAPI.getStorage().isAppToGroupMigration();

                                        if (isAppToApp && isAppToGroup) {
                                            showFragmentDialog(ID_FULL_MIGRATION);
                                        } else if (isAppToApp) {
                                            showFragmentDialog(ID_MIGRATION_APP_TO_APP);
                                        } else if (isAppToGroup) {
                                            showFragmentDialog(ID_MIGRATION_APP_TO_GROUP);
                                        }
                                    }

                                }
                            }
                            else if (fragment instanceof ContactsFragment) {
                                gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0f);
                            }
                            else {
                                gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000f);
                            }
                        });

                // The screen-name tag from getFragmentTag is logged as a "screenView" analytics
                // event on every page selection.
                String tag = getFragmentTag(position);

                Logger.debug(TAG, "TAG FOR FRAGMENT " + tag);

                HashMap<String, String> params = new HashMap<>();
                params.put("screenname", tag);

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", params);

                // Top-up callbacks are posted to run after this callback returns. Every page other
                // than top-up triggers onTabDeselected on the top-up fragment, even when top-up
                // was not the page before.
                if (position == TAB_TOP_UP) {
                    Fragment topUpFragment = pagerAdapter.getRegisteredFragment(position);
                    if (topUpFragment instanceof TopUpInterface) {
                        TopUpInterface merchantInterface = (TopUpInterface) topUpFragment;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                merchantInterface.onTabSelected();
                            }
                        });
                    }
                } else {
                    Fragment topFragment = pagerAdapter.getRegisteredFragment(TAB_TOP_UP);
                    if (topFragment instanceof TopUpInterface) {
                        TopUpInterface topUpFragment = (TopUpInterface) topFragment;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                topUpFragment.onTabDeselected();
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showGartaBexGoSimAlertActivity() {
        Logger.debug(TAG, "showGartaBexGoSimAlertActivity() gartaBexAPI: " + gartaBexAPI
                + "showGartaBexGoSimAlertActivity() gartaBexAPI.getStorage(): " + gartaBexAPI.getStorage());
        Logger.debug(TAG, "MvnoUtil.hasMvnoSim(this): " + MvnoUtil.hasMvnoSim(this));
        if (gartaBexAPI != null && gartaBexAPI.getStorage() != null
                && !gartaBexAPI.getStorage().isGartaBexGoSimAlertActivityViewed()
                && MvnoUtil.getMvnoStatus(gartaBexAPI, this) == MvnoUtil.Status.PROSPECTIVE) {
            MvnoUtil.hasMvnoSim(this);
        }
    }

    /**
     * Maps a page index to its analytics screen name. The communications name depends on the inner
     * tab: 0 gives "Message", any other "CallHistoryViewController", and an unregistered fragment
     * "Message". TAB_CONTACTS gives "More" when calling is disabled, and unknown indices give "".
     */
    final String getFragmentTag(int position) {
        switch (position) {
            case TAB_CONTACTS:
                return GartaBexApplication.isCallingEnabled ? "ContactsList" : "More";
            case TAB_MORE:
                return "More";
            case TAB_TOP_UP:
                return "TopUp";
            case TAB_MARKETPLACE:
                return "Marketplace";
            case TAB_COMMUNICATIONS:
                final CommunicationTabFragment tabFragment = (CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS);
                return tabFragment != null ? (tabFragment.getCurrentTab() == 0 ? "Message"
                        : "CallHistoryViewController") : "Message";
            default:
                return "";
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sets the main button for a page: on communications the icon is add for inner tab 0 and
     * dialpad otherwise, including when the fragment is not registered; on contacts it is search;
     * on top-up, marketplace and more the button is hidden. Indices outside 0 to 4 leave it
     * unchanged.
     */
    final void setDrawableActionButton(int position) {
        switch (position) {
            case TAB_COMMUNICATIONS: {
                showFloatingActionButton();
                CommunicationTabFragment communicationTabFragment =
                        (CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS);
                if (communicationTabFragment != null && communicationTabFragment.getCurrentTab() == 0) {
                    floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_add));
                } else {
                    floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dialpad_white));
                }
            }
            break;

            case TAB_CONTACTS:
                showFloatingActionButton();
                floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_search_contact));
                break;

            case TAB_MARKETPLACE:
            case TAB_TOP_UP:
                hideFloatingActionButton();
                break;

            case TAB_MORE:
                hideFloatingActionButton();
                break;
        }
    }

    /**
     * Called from onCreate and again from every onResume; each call looks the buttons up again,
     * reapplies the stored tint and replaces every click listener, so the handlers always use the
     * current pager page.
     */
    private void setFloatingActionButton() {
        floatingActionButton = (FloatingActionButton) findViewById(R.id.home_floating_action_button);

        composeGroupMessageFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab_group_message);
        composeMessageFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab_compose_message);

        // The mini buttons and backdrop start non-clickable; only animateFAB opening the menu
        // makes them clickable.
        composeMessageFloatingActionButton.setClickable(false);
        composeGroupMessageFloatingActionButton.setClickable(false);
        fabBackGround.setClickable(false);

        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(gartaBexAPI.getStorage().getCurrentFABColor())));
        composeGroupMessageFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(gartaBexAPI.getStorage().getCurrentFABColor())));
        composeMessageFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(gartaBexAPI.getStorage().getCurrentFABColor())));

        // Syncs the icon and visibility with whatever page is current, since no page-change event
        // fires for the starting page.
        setDrawableActionButton(pager.getCurrentItem());

        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On communications with calling enabled, inner tab 0 toggles the compose menu and
                // any other inner tab opens the dialer. With calling disabled it opens
                // add-favorites instead. On contacts it opens contact search. Other pages do
                // nothing.
                switch (pager.getCurrentItem()) {
                    case TAB_COMMUNICATIONS:
                        if(GartaBexApplication.isCallingEnabled) {
                            CommunicationTabFragment communicationTabFragment =
                                    (CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS);
                            if (communicationTabFragment != null && communicationTabFragment.getCurrentTab() == 0) {
                                animateFAB();
                            } else {
                                startActivity(new Intent(HomeActivity.this, DialerActivity.class));
                            }
                        }
                        else {
                            final Intent addFavoriteIntent = new Intent(HomeActivity.this, ContactsAddFavoritesActivity.class);
                            startActivity(addFavoriteIntent);
                        }
                        // The slide-from-bottom transition also runs when the menu only toggled
                        // and no activity started.
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        break;
                    case TAB_CONTACTS:
                        startActivity(new Intent(HomeActivity.this, SearchContactActivity.class));
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        break;
                    case TAB_MARKETPLACE:
                    case TAB_MORE:
                    default:
                        break;
                }
            }

        });

        composeGroupMessageFloatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the menu first, then shows the group chooser only if one is not already
                // attached, so repeated taps cannot stack two choosers.
                animateFAB();
                if(getSupportFragmentManager() != null &&
                        getSupportFragmentManager().findFragmentByTag(GroupTypeChooserFragment.TAG) == null) {
                    GroupTypeChooserFragment.newInstance().show(getSupportFragmentManager(), GroupTypeChooserFragment.TAG);
                }
            }

        });

        composeMessageFloatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateFAB();
                startActivity(new Intent(HomeActivity.this, ComposeActivity.class));
            }

        });

        fabBackGround.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateFAB();
            }
        });
    }

    /**
     * Toggles the compose menu. Opening shows the backdrop, rotates the main button forward,
     * animates the mini buttons and labels in and makes them clickable; closing reverses each
     * step. isFabOpen is flipped last, after the animations start.
     */
    private void animateFAB() {
        if(isFabOpen) {
            Logger.debug(TAG, "Closing Fab");
            fabBackGround.setVisibility(View.INVISIBLE);
            floatingActionButton.startAnimation(fab_rotate_backward_animation);
            composeMessageFloatingActionButton.startAnimation(fab_close_animation);
            composeGroupMessageFloatingActionButton.startAnimation(fab_close_animation);
            composeMessageFloatingActionButton.setClickable(false);
            composeGroupMessageFloatingActionButton.setClickable(false);
            fabBackGround.setClickable(false);
            composeMessageLabelTextView.startAnimation(fab_close_animation);
            composeGroupMMSLabelTextView.startAnimation(fab_close_animation);
            fabBackGround.startAnimation(fab_fade_out_animation);
            isFabOpen = false;
        }
        else {
            Logger.debug(TAG, "Opening Fab");
            fabBackGround.setVisibility(View.VISIBLE);
            floatingActionButton.startAnimation(fab_rotate_forward_animation);
            composeMessageFloatingActionButton.startAnimation(fab_open_animation);
            composeGroupMessageFloatingActionButton.startAnimation(fab_open_animation);
            composeMessageFloatingActionButton.setClickable(true);
            composeGroupMessageFloatingActionButton.setClickable(true);
            fabBackGround.setClickable(true);
            composeMessageLabelTextView.startAnimation(fab_open_animation);
            composeGroupMMSLabelTextView.startAnimation(fab_open_animation);
            fabBackGround.startAnimation(fab_fade_in_animation);
            isFabOpen = true;
        }
    }

    /**
     * With saved state, restores the page and the overlay flag when their keys are present.
     * Without it, opens communications on inner tab 0 and logs a screen view, because
     * setCurrentItem to the starting page does not reach the page-change listener, which is
     * attached later in setSlidingTab.
     */
    private void setPagerDefaultLocation(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            if(savedInstanceState.containsKey(CURRENT_INDEX_TAB)) {
                // restore the fragment's state after rotation or reopen app
                int position = savedInstanceState.getInt(CURRENT_INDEX_TAB);
                pager.setCurrentItem(position);
            }

            if(savedInstanceState.containsKey(ARG_IS_OVERLAY_SHOWN)) {
                isInviteOverLayShown = savedInstanceState.getBoolean(ARG_IS_OVERLAY_SHOWN);
            }
        }
        else {
            // By default the app starts on the communications tab

            pager.setCurrentItem(TAB_COMMUNICATIONS);

            Optional.ofNullable((CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS))
                    .ifPresent(fragment -> fragment.setCurrentTab(0));

            // Sending analytics event with screen name from default active fragment
            HashMap<String, String> params = new HashMap<>();
            params.put("screenname", getFragmentTag(TAB_COMMUNICATIONS));

            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", params);
        }
    }

    /**
     * Routes post-launch work. If no update is pending, the intent asks for the invite overlay and
     * it has not been shown yet, the overlay starts when walk-through invites are enabled, or the
     * number screen opens after a registration. Otherwise it shows the suggested or forced upgrade
     * dialog when one is pending and matches contacts for the current persona.
     */
    private void handleLogin() {

        Logger.debug(TAG, "handleLogin extras (getIntent().getExtras() != null)" + (getIntent().getExtras() != null));


        // Defaults to None so that any other object type from the config service counts as no
        // pending update.
        FirebaseConfigServiceImpl.UpdateType type = FirebaseConfigServiceImpl.UpdateType.None;

        if (gartaBexAPI.getFirebaseConfigService().getUpdateType() instanceof FirebaseConfigServiceImpl.UpdateType) {
            type = ((FirebaseConfigServiceImpl.UpdateType) gartaBexAPI.getFirebaseConfigService().getUpdateType());
        }


        if(type != null && type == FirebaseConfigServiceImpl.UpdateType.None && getIntent().getExtras() != null && getIntent().getExtras().containsKey(ASK_FOR_INVITE_FRIEND)
                && getIntent().getBooleanExtra(ASK_FOR_INVITE_FRIEND, false)
                && !isInviteOverLayShown) {// prevent infinite loop
            if (gartaBexAPI.getFirebaseConfigService().isWalkThroughInviteEnabled()) {
                Fragment inviteOverlayDialog = getSupportFragmentManager().findFragmentByTag(ASK_FOR_INVITE_FRIEND);

                Logger.debug(TAG, "handleLogin extras getIntent().getExtras().containsKey(ASK_FOR_INVITE_FRIEND)"
                        + getIntent().getExtras().containsKey(ASK_FOR_INVITE_FRIEND));

                // The fragment check keeps a second overlay from starting when one is already
                // attached under that tag.
                if (inviteOverlayDialog == null) {
                    // Set before launching so the flag saved in onSaveInstanceState stops the
                    // overlay from starting again after rotation.
                    isInviteOverLayShown = true;

                    Intent intent = new Intent(getApplicationContext(), InviteOverlayActivity.class);

                    Logger.debug(TAG, "handleLogin extras intent.getExtras().containsKey(INTENT_WAS_MIGRATED)"
                            + getIntent().getExtras().containsKey(INTENT_WAS_MIGRATED));

                    // The migrated flag is always passed to the overlay, defaulting to false when
                    // the launch intent lacks it.
                    if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_WAS_MIGRATED)) {
                        Logger.debug(TAG, "handleLogin extras " + getIntent().getExtras().getBoolean(INTENT_WAS_MIGRATED));
                        intent.putExtra(INTENT_WAS_MIGRATED, getIntent().getBooleanExtra(INTENT_WAS_MIGRATED, false));
                    } else {
                        intent.putExtra(INTENT_WAS_MIGRATED, false);
                    }


                    startActivityForResult(intent, INVITE_FRIENDS_REQUEST_CODE);

                    // Moves the pager to the conversations inner tab so that is what shows once
                    // the overlay closes.
                    pager.setCurrentItem(TAB_COMMUNICATIONS, true);
                    Optional.ofNullable((CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS))
                            .ifPresent(fragment -> fragment.setCurrentTab(0));
                }
            } else {
                if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_WAS_REGISTRATION) &&
                        getIntent().getExtras().getBoolean(INTENT_WAS_REGISTRATION, false)) {
                    // Show get number screen
                    Intent intent = new Intent(this, CustomizeNumberActivity.class);
                    intent.putExtra("com.android.gartabex.POST_REG", true);
                    startActivityForResult(intent, GET_NUMBER_REQUEST_CODE);
                }
            }
        }
        else {
            if (type == FirebaseConfigServiceImpl.UpdateType.Suggested || type == FirebaseConfigServiceImpl.UpdateType.Forced) {
                switch (type) {
                    case Suggested:
                        showFragmentDialog(ID_DIALOG_SUGGEST_UPGRADE);
                        break;
                    case Forced:
                        showFragmentDialog(ID_DIALOG_FORCE_UPGRADE);
                        break;
                }
            }
            // Contacts are matched only when the API, user service, logged-in user and current
            // persona are all non-null.
            if(gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().getLoggedInUser() != null
                    && gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona() != null) {
                Persona persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
                gartaBexAPI.getContactsService().matchAllContacts(persona);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showGartaBexGoSimAlertActivity();

        if(shouldShowRateUs() && GeneralUtil.allowRateUsModal) {
            showFragmentDialog(ID_DIALOG_RATE_US);
            gartaBexAPI.getStorage().resetSuccessfulCalls();
            gartaBexAPI.getStorage().resetSuccessfulMessages();
            gartaBexAPI.getStorage().increaseRateUsShowed();
            gartaBexAPI.getStorage().saveRateUsTimeStamp();
        }
        // Show the FAB again and rebind its listeners
        if(pager != null) {
            floatingActionButton.show();
            setFloatingActionButton();
        }
        // Hides the backdrop left visible by the last close animation so it cannot block touches
        // while the menu is closed.
        if(!isFabOpen && fabBackGround != null) {
            fabBackGround.setVisibility(View.GONE);
            fabBackGround.setClickable(false);
        }
        // Badges are refreshed on every resume because streak state and the marketplace flag can
        // change while other screens are open.
        setTabBarBadge();

        Optional.ofNullable(gartaBexAPI)
                .map(GartaBexAPI::getStorage)
                .filter(StorageWrapper::shouldShowMarketplaceBadge)
                .ifPresent(storage -> showMarketplaceTabBadge(true));
    }

    /**
     * True when calls reach 5 or messages reach 10, fewer than 3 prompts have been shown and
     * either no prompt timestamp exists (-1) or at least a day has passed. Example: 5 calls, 2
     * messages, 1 prompt, last shown 30 hours ago gives true; the same at 12 hours ago gives
     * false, and with 3 prompts it is false either way.
     */
    private boolean shouldShowRateUs() {
        int numberCalls = gartaBexAPI.getStorage().getSuccessfulCalls();
        int numberMessages = gartaBexAPI.getStorage().getSuccessfulMessages();
        int numberRateUs = gartaBexAPI.getStorage().getRateUsShowed();
        long timeStamp = gartaBexAPI.getStorage().getRateUsTimeStamp();

        Logger.debug(TAG, "numberCalls " + numberCalls + " numberMessage " + numberMessages + " numberRateUs " + numberRateUs);

        boolean isRateUsVisible = false;
        if(numberCalls >= RATE_US_CALLING_FREQUENCY) {
            isRateUsVisible = true;
        }

        if(numberMessages >= RATE_US_MESSAGE_FREQUENCY) {
            isRateUsVisible = true;
        }

        if(isRateUsVisible && numberRateUs >= RATE_US_MAX_IMPRESSIONS) {
            isRateUsVisible = false;
        }

        if(isRateUsVisible && timeStamp != -1) {
            long diff = (System.currentTimeMillis() - timeStamp);
            Logger.debug(TAG, "diff " + diff);
            if(diff < RATE_US_DELTA) {
                isRateUsVisible = false;
            }
        }

        return isRateUsVisible;

    }

    @Override
    protected void onDestroy() {
        Optional.ofNullable(compositeDisposable).ifPresent(CompositeDisposable::dispose);
        super.onDestroy();
        gartaBexAPI.getContactsService().unregisterContactsListener(this);
        gartaBexAPI.getStorage().saveAppVersion();

        isFabOpen = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the fragment's state: rotate the screen and fragment's state saved
        outState.putInt(CURRENT_INDEX_TAB, pager.getCurrentItem());

        outState.putBoolean(ARG_IS_OVERLAY_SHOWN, isInviteOverLayShown);

        outState.putBoolean(INTENT_REFRESH_MESSAGES, isEarningInit);
    }

    /**
     * Runs after the invite overlay returns: shows the suggested or forced upgrade dialog when one
     * is pending, then matches contacts for the current persona. Expects a logged-in user with a
     * current persona.
     */
    private void checkFirstLogin() {

        final Persona persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();

        if (gartaBexAPI.getFirebaseConfigService().getUpdateType() instanceof FirebaseConfigServiceImpl.UpdateType) {
            FirebaseConfigServiceImpl.UpdateType type = ((FirebaseConfigServiceImpl.UpdateType) gartaBexAPI.getFirebaseConfigService().getUpdateType());
            if (type == FirebaseConfigServiceImpl.UpdateType.Suggested || type == FirebaseConfigServiceImpl.UpdateType.Forced) {
                switch (type) {
                    case Suggested:
                        showFragmentDialog(ID_DIALOG_SUGGEST_UPGRADE);
                        break;
                    case Forced:
                        showFragmentDialog(ID_DIALOG_FORCE_UPGRADE);
                        break;
                }
            }
        }

        gartaBexAPI.getContactsService().matchAllContacts(persona);
    }


    /**
     * Creates the adapter and attaches it to the layout's pager; the caller stores the returned
     * pager in the field.
     */
    private ViewPager setupViewPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.layout_home_viewpager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();
        return pager;
    }

    /**
     * Hides the support action bar entirely and turns off its home button and title.
     */
    private void setupSupportActionBar(final ActionBar supportActionBar, final ViewPager pager) {
        supportActionBar.setHomeButtonEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.hide();
    }

    private void setupActionBar(final ViewPager pager) {
        final ActionBar actionBar = getSupportActionBar();
        setupSupportActionBar(actionBar, pager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent " + intent);
        if (intent != null && intent.getExtras() != null) {

            if(intent.getExtras().containsKey(GARTABEX_INT_NAVIGATE)) {
                // The key is known to be present, so the TAB_CONVERSATIONS default applies only
                // when the value is not an int.
                int navigate = intent.getIntExtra(GARTABEX_INT_NAVIGATE, TAB_CONVERSATIONS);
                if (navigate == TAB_CONVERSATIONS) {
                    Optional.ofNullable(pagerAdapter)
                            .map(adapter -> (CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS))
                            .ifPresent(fragment -> fragment.setCurrentTab(0));

                    navigate = TAB_COMMUNICATIONS;
                } else if (GartaBexApplication.isCallingEnabled && navigate == TAB_CALLS) {
                    Optional.ofNullable(pagerAdapter)
                            .map(adapter -> (CommunicationTabFragment) pagerAdapter.getRegisteredFragment(TAB_COMMUNICATIONS))
                            .ifPresent(fragment -> fragment.setCurrentTab(1));

                    navigate = TAB_COMMUNICATIONS;
                }
                pager.setCurrentItem(navigate, true);

                if (intent.getExtras().containsKey(GARTABEX_IS_FAVORITES)) {
                    final Fragment itemFragment = pagerAdapter.getRegisteredFragment(GartaBexApplication.isCallingEnabled ? TAB_CONTACTS : TAB_CALLS);

                    if (itemFragment instanceof ContactsFragment) {
                        ContactsFragment contactsFragment = (ContactsFragment) itemFragment;
                        contactsFragment.showFavorites();
                    }
                }
                if (intent.getExtras().containsKey(INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER)) {
                    boolean showChooser = intent.getBooleanExtra(INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER, false);

                    if (showChooser) {
                        intent.getExtras().putBoolean(INTENT_NEXPLUS_SHOW_CONVERSATION_CHOOSER, false);
                        if (floatingActionButton != null) {
                            // Guarded because this can run before setFloatingActionButton has
                            // assigned the button.
                            floatingActionButton.performClick();
                        }
                    }
                }
            }
            else {
                intent.getExtras().containsKey(INTENT_REFRESH_MESSAGES);
            }
        }
    }

    @Override
    public void setUpGartaBexDialog(GartaBexCustomDialogFragment fragment) {
    }

    @Override
    public void showFragmentDialog(int dialogId) {

        final GartaBexCustomDialogFragment gartaBexCustomDialog = getDialogById(dialogId);
        showFragmentDialog(gartaBexCustomDialog, dialogId);
    }

    private void showFragmentDialog(GartaBexCustomDialogFragment dialogFragment, int dialogId) {
        if(dialogFragment != null) {
            // If show throws IllegalStateException, for example after the activity's state was
            // saved, the dialog is dropped without being shown.
            try {
                dialogFragment.show(getSupportFragmentManager(), getFragmentDialogTag(dialogId));
            } catch (IllegalStateException e) {

            }
        }
    }

    private String getFragmentDialogTag(int dialogId) {
        switch (dialogId) {
            case ID_DIALOG_RATE_US:
                return TAG_DIALOG_RATE_US;
            case IMPORT_CONTACTS_DIALOG_ID:
                return IMPORT_CONTACTS_DIALOG_TAG;
            case ID_DIALOG_RECAPTCHA:
                return TAG_DIALOG_RECAPTCHA;
            default:
                return "";
        }
    }

    @Override
    protected GartaBexCustomDialogFragment getDialogById(int dialogId) {

        switch(dialogId) {
            case ID_DIALOG_SUGGEST_UPGRADE:
                return GartaBexCustomDialogFragment.newInstance(
                        ID_DIALOG_SUGGEST_UPGRADE,
                        gartaBexAPI.getFirebaseConfigService().getUpdateString().isEmpty() ? getString(R.string.upgrade_suggested) :
                                gartaBexAPI.getFirebaseConfigService().getUpdateString(),
                        getString(R.string.update_title),
                        getString(R.string.not_now),
                        getString(R.string.btn_get_it),
                        false);
            case ID_DIALOG_FORCE_UPGRADE:
                return GartaBexCustomDialogFragment.newInstance(
                        ID_DIALOG_FORCE_UPGRADE,
                        gartaBexAPI.getFirebaseConfigService().getUpdateString().isEmpty() ? getString(R.string.upgrade_forced) :
                                gartaBexAPI.getFirebaseConfigService().getUpdateString(),
                        getString(R.string.required_update_title),
                        getString(R.string.btn_quit),
                        getString(R.string.btn_get_it),
                        false);
            case ID_DIALOG_RATE_US:
                String loggingKey = "call";
                if(gartaBexAPI.getStorage().getSuccessfulCalls() < RATE_US_CALLING_FREQUENCY) {
                    loggingKey = "messages";
                }
                return RateFragmentDialog.newInstance(loggingKey);
            case ID_FULL_MIGRATION:
                return GartaBexCustomDialogFragment.newInstance(ID_FULL_MIGRATION,
                        getString(R.string.full_message_migration),
                        getString(R.string.imported_messages),
                        getString(R.string.message_migration_got_it_button));
            case ID_MIGRATION_APP_TO_APP :
                return GartaBexCustomDialogFragment.newInstance(ID_MIGRATION_APP_TO_APP,
                        getString(R.string.app_message_migration),
                        getString(R.string.imported_messages),
                        getString(R.string.message_migration_got_it_button));
            case ID_MIGRATION_APP_TO_GROUP:
                return GartaBexCustomDialogFragment.newInstance(ID_MIGRATION_APP_TO_GROUP,
                        getString(R.string.group_message_migration),
                        getString(R.string.imported_messages),
                        getString(R.string.message_migration_got_it_button));
            case IMPORT_CONTACTS_DIALOG_ID:
                return GartaBexCustomDialogFragment.newInstance(IMPORT_CONTACTS_DIALOG_ID,
                        getString(R.string.msg_contacts_optin),
                        getString(R.string.title_contacts_optin),
                        getString(R.string.no_thanks),
                        getString(R.string.yes),
                        false);
            case ID_DIALOG_RECAPTCHA:
                return RecaptchaFragmentDialog.newInstance();
            default:
                return super.getDialogById(dialogId);
        }

    }

    /**
     * Creates the composite on first use, so disposables added before onDestroy are all ended
     * there.
     */
    private void addToDisposables(final Disposable subscription) {
        if(compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(subscription);
    }

    /**
     * Five pages in the TAB_* order; pages are created through getItem and kept as registered
     * fragments that callers look up by index.
     */
    class PagerAdapter extends SmartFragmentStatePagerAdapter {

        private final static int NUM_FRAGMENTS = 5;

        private PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof CommunicationTabFragment) {
                final CommunicationTabFragment communicationTabFragment = (CommunicationTabFragment) fragment;

                //listener to change icon on FAB when we are in a tab page between conversations or calls
                setupFabObserver(communicationTabFragment);

            }

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            switch(position) {
                case TAB_TOP_UP:
                    return TopUpFragments.newInstance();
                case TAB_MARKETPLACE:
                    return MarketplaceFragment.newInstance();
                case TAB_COMMUNICATIONS:
                    return CommunicationTabFragment.newInstance();
                case TAB_CONTACTS:
                    // 2 when the launch intent carried GARTABEX_IS_FAVORITES, 0 otherwise. Only
                    // the intent present when the page is created counts.
                    int isFromFavorite = getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(GARTABEX_IS_FAVORITES) ?
                            2 : 0;

                    return ContactsFragment.newInstance(isFromFavorite);
                case TAB_MORE:
                    // The More page's tab-change requests are throttled to the first one in each
                    // 1000 ms window and switch the pager on the main thread; the subscription
                    // lives until onDestroy.
                    final MoreFragment moreFragment = MoreFragment.newInstance();
                    addToDisposables(moreFragment.getMenuItemTabChangeObservable()
                            .throttleFirst(1000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(tabPosition -> {
                                pager.setCurrentItem(tabPosition);
                            }));
                    return moreFragment;
                default:
                    // Any index outside 0 to 4 gets no fragment.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_FRAGMENTS;
        }
    }

    /**
     * Keeps the button icon and analytics in step with the communication fragment's inner tab: 0
     * gets the add icon and any other value the dialpad. Events arriving before the button exists
     * are dropped by the filter.
     */
    private void setupFabObserver(final CommunicationTabFragment fragment) {
        fabObserver = fragment.getTabSelectedObservable()
                .filter(tab -> floatingActionButton != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tab -> {
                    showFloatingActionButton();
                    // The screen name is read from the registered fragment's current tab, not from
                    // the emitted value.
                    final String screenName = getFragmentTag(TAB_COMMUNICATIONS);
                    if (tab == 0) {
                        floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_add));
                    } else {
                        floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_dialpad_white));
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("screenname", screenName);

                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("screenView", params);
                });

        addToDisposables(fabObserver);
    }

    private View getUnSupportedBottomBar(ViewGroup content) {
        while(content.getChildCount() != 0 && content.getChildAt((content.getChildCount() - 1)) instanceof ViewGroup) {
            content = ((ViewGroup)content.getChildAt((content.getChildCount() - 1)));
        }

        return content;
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId) {

        if(dialogId == ID_DIALOG_SUGGEST_UPGRADE) {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gartaBexAPI.getFirebaseConfigService().getUpdateStringUrl()));
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            } else {
                Logger.error(TAG, "No Intent available to handle action");
            }
        }
        else if(dialogId == ID_DIALOG_FORCE_UPGRADE) {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gartaBexAPI.getFirebaseConfigService().getUpdateStringUrl()));
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            } else {
                Logger.error(TAG, "No Intent available to handle action");
            }
            finish();
        }
    }

    private Uri findImageByTitle(final String title) {
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.TITLE + " = ?";
        String[] selectionArgs = {title};
        ContentResolver contentResolver = getContentResolver();

        Cursor queryUri = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        Uri imageUri = null;

        if(queryUri != null && queryUri.moveToFirst() && !queryUri.isAfterLast()) {
            Logger.debug(TAG, "cursor " + queryUri.getCount());
            Logger.debug(TAG, "cursor " + queryUri.getColumnCount());

            int columnIndex = queryUri.getInt(queryUri.getColumnIndex(MediaStore.Images.Media._ID));
            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(columnIndex));
        }
        if(queryUri != null) {
            queryUri.close();
        }

        return imageUri;
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        dialog.dismiss();
        if(dialogId == ID_DIALOG_FORCE_UPGRADE) {
            finish();
        }
    }

    @Override
    public void onCancel(GartaBexCustomDialogFragment dialog, int dialogId) {
        dialog.dismiss();
        if(dialogId == ID_DIALOG_FORCE_UPGRADE) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setActionMode(ActionMode actionMode) {
        HomeActivity.actionMode = actionMode;
    }

    @Override
    public void showFloatingActionButton() {
        floatingActionButton.show();
    }

    @Override
    public void hideFloatingActionButton() {
        floatingActionButton.hide();
    }

    /**
     * App Indexing action for this screen.
     */
    public Action getIndexApiAction() {
        return Actions.newView("Home", "http://[ENTER-YOUR-URL-HERE]");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the Firebase app-indexing view action; onStop ends the same action before the
        // superclass stops.
        FirebaseUserActions.getInstance().start(getIndexApiAction());
    }

    @Override
    public void onStop() {

        FirebaseUserActions.getInstance().end(getIndexApiAction());

        super.onStop();
    }

    @Override
    public void onFrequentPeopleLoaded(final List<ContactMethod> frequentContacts) {

    }

    @Override
    public void onFavoritesContactsLoaded(final List<ContactMethod> allThreadConversations) {

    }

    @Override
    public void onFavoritesUpdated() {

    }

    @Override
    public void onPersonasLoaded(final List<Persona> searchedPersonaList) {

    }

    @Override
    public void onSearchFinished(Persona persona, ContactMethod contact) {

    }

    @Override
    public void onContactsLoaded(final List<Contact> contactsList) {
    }

    @Override
    public void onContactsUpdated(final List<Contact> contactsList) {

    }

    @Override
    public void onContactUpdated(final Contact contact) {
    }

    @Override
    public void onContactMethodUpdated(ContactMethod contactMethod) {
    }

    @Override
    public void onContactsMatchCompleted() {
    }

    @Override
    public void onContactMatchCompleted(Contact updatedContact) {

    }

    /**
     * From ServiceAgreementAcceptanceListener interface.
     */
    @Override
    public void onAcceptanceClick() {
        // The acceptance is stored before enabling transmission, so it stays recorded even if the
        // PushSpring call throws; any exception is logged and swallowed.
        Logger.debug(TAG, "User has now accepted Pushspring TOS");
        gartaBexAPI.getStorage().setPushspringServiceAgreementAcceptance(true);
        try {
            PushSpring.sharedPushSpring().setTransmissionAllowed(true);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.debug(TAG, "onActivityResult " + resultCode + " requestCode " + requestCode);

        if (requestCode == INVITE_FRIENDS_REQUEST_CODE) {


            // Both statuses default to true, so a null result or missing extras lead to
            // checkFirstLogin.
            boolean isFindFriendsSuccesful = true;
            boolean isVerificationSuccesful = true;

            if (data != null) {
                Logger.debug(TAG, "FINDFRIEND onActivityResult -- isFindFriendsSuccesful: "
                        + data.getExtras().containsKey("com.gartabex.android.INTENT_FIND_FRIENDS_STATUS"));
                Logger.debug(TAG, "FINDFRIEND onActivityResult -- isVerificationSuccesful: "
                        + data.getExtras().containsKey("com.gartabex.android.INTENT_VERIFICATION_STATUS"));


                isFindFriendsSuccesful = data.getBooleanExtra("com.gartabex.android.INTENT_FIND_FRIENDS_STATUS", true);
                isVerificationSuccesful = data.getBooleanExtra("com.gartabex.android.INTENT_VERIFICATION_STATUS", true);

            } else {
                Logger.debug(TAG, "FINDFRIEND onActivityResult -- data is null");
            }

            final boolean isFindFriendsSuccesfulFinal = isFindFriendsSuccesful;
            final boolean isVerificationSuccesfulFinal = isVerificationSuccesful;

            // Posted so the follow-up runs after this callback returns. Find-friends success runs
            // checkFirstLogin. Otherwise, if verification succeeded, the last unverified PSTN
            // verification's value opens the phone check screen, and nothing opens when there is
            // none. If both failed, checkFirstLogin runs.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "FINDFRIEND onActivityResult -- isFindFriendsSuccesful: "
                            + isFindFriendsSuccesfulFinal + "; isVerificationSuccesful: " + isVerificationSuccesfulFinal);


                    if (isFindFriendsSuccesfulFinal) {
                        checkFirstLogin();
                    } else if (isVerificationSuccesfulFinal) {

                        String verificationValue = "";
                        for (Verification verification : gartaBexAPI.getUserService().getLoggedInUser().getVerifications()) {
                            if (verification.getVerificationType() == Verification.VerificationType.PSTN
                                    && !verification.isVerified()) {
                                verificationValue = verification.getValue();
                            }
                        }

                        Logger.debug(TAG, "FINDFRIEND onActivityResult -- verificationValue: " + verificationValue);


                        if (!TextUtils.isEmpty(verificationValue)) {
                            Intent verificationIntent = new Intent(HomeActivity.this, CheckPhoneVerificationActivity.class);
                            verificationIntent.putExtra("com.gartabex.android.AUTHENTICATION", verificationValue);
                            startActivity(verificationIntent);
                        }
                    } else {
                        checkFirstLogin();
                    }
                }
            });
        }
        else if(requestCode == MoreFragment.ACTIVATION_INTENT_REQUEST_CODE) {

            // The More page's activation result is forwarded to the fragment; if that fragment is
            // not registered, APN settings open instead.
            MoreFragment moreFragment = null;
            if(pagerAdapter.getCount() == PagerAdapter.NUM_FRAGMENTS) {
                moreFragment = ((MoreFragment) pagerAdapter.getRegisteredFragment(TAB_MORE));
            }
            else {
                moreFragment = ((MoreFragment) pagerAdapter.getRegisteredFragment(TAB_CONTACTS));
            }
            if(moreFragment != null) {
                moreFragment.onActivityResult(requestCode, resultCode, data);
            }
            else {
                startActivity(new Intent(this, ApnSettingsActivity.class));
            }
        }
        else if(requestCode == RECAPTCHA_REQUEST_CODE) {
            // On success the token from the TOKEN extra is only logged.
            if(resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "value token " + data.getExtras().getString("TOKEN"));
            }
        }
        else if(requestCode == GET_NUMBER_REQUEST_CODE) {
            Logger.debug(TAG,"data " + GeneralUtil.showIntentData(data));
        }
    }

    @Override
    public void onLoggedOut(User user, int reason) {
        Intent i = new Intent(this, LandingPageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_RATE_US);

        if(fragment != null) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            pager.setCurrentItem(TAB_MORE, true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides and empties the cached top-up badge; if the badge was never found, nothing changes.
     */
    public void clearTabBarBadge() {
        if (merchantTabBadge != null) {
            merchantTabBadge.setVisibility(View.GONE);
            merchantTabBadge.setText(null);
        }
    }

}
